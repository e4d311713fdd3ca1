package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 25 in the stand-in game on the stand-in GPU bundle: CbnMod's tick listener and GUI layer run
 * the HUD check in the game's own loop, the GUI renderer's mixin returning the drawn GPU fronts, as
 * far as the stand-in runtime carries it. Its page has no WebGPU there (HtmlUnit has no
 * navigator.gpu), so the check ends at its first page-state read.
 */
class HudSmokeTest {
    static {
        // Set in the static initializer, so the property is in place before the test method runs.
        System.setProperty("cbn.webgpu.hudSmoke", "true");
    }

    @TempDir Path game;

    @Test
    void hudCheckMakesItsWorldShowsThePageThenStopsTheGameAtThePagesWebGpuError() throws Exception {
        // The run is closed when the try block ends, even after a failed assertion.
        try (var run = new CheckRun(game, true)) {
            // Waits for the check to end before reading its log and the game's state.
            run.ended();
            String out = run.log();
            Minecraft mc = run.mc();
            assertTrue(out.contains("CBN_WEBGPU_HUD_PREPARED"), out);
            // Its world: a 1280x720 window at GUI scale 1, a flat creative world made through the
            // world creation screen, the HUD drawn over its backdrop at physical 60,60.
            assertEquals(1280, mc.getWindow().getWidth());
            assertEquals(1, mc.getWindow().getGuiScale());
            assertEquals(GameType.CREATIVE, mc.gameMode.getPlayerMode());
            // The backdrop fill of 640x360 and the 512x320 HUD blit both start at 60,60.
            assertTrue(Pattern.compile("\\[draw] .*fill ff204060 60,60 640x360 \\| blit \\S+ 60,60 512x320").matcher(out).find(), out);
            // The hundred title patches reached the page as their last one; then its WebGPU error ends
            // the check, and the game is stopped.
            assertTrue(out.contains("CBN_WEBGPU_MINECRAFT_HUD_FAIL") && out.contains("Page error: ")
                    && out.contains("\"binding\":\"Bound native HUD 99\"")
                    && out.contains("WebGPU unavailable: navigator.gpu is missing"), out);
            // The error stops the game, not only the check.
            assertFalse(mc.isRunning());
        }
    }
}
