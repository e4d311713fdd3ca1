package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetor.browser.ExperimentalWebGpu;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 28 in the stand-in game on the stand-in GPU bundle, driven as the tick mixin drives it (its
 * tick at the head of each game tick, its frame after each run of the game loop), as far as the
 * stand-in runtime carries it: its page has no WebGPU there (HtmlUnit has no navigator.gpu).
 */
class NativeOutputSmokeTest {
    static {
        System.setProperty("cbn.development", "true");
        System.setProperty("cbn.webgpu.nativeOutputSmoke", "true");
    }

    @TempDir Path game;

    @Test
    void nativeOutputCheckOpensItsPageOverTheWindowThenStopsTheGameAtThePagesWebGpuError() throws Exception {
        Minecraft mc = new Minecraft(game.toFile(), 854, 480);
        CheckRun.platform(true);
        String out;
        ExperimentalWebGpu.NativeOutput opened = null;
        try (var run = new CheckRun()) {
            for (int tick = 0; mc.isRunning() && tick < 1500; tick++) {
                CbnNativeOutputSmoke.tick();
                CbnNativeOutputSmoke.render();
                // Its page opens on the 101st tick; the output as last seen while the check runs.
                if (tick > 100 && mc.isRunning()) opened = ExperimentalWebGpu.nativeOutputState();
                Thread.sleep(5);
            }
            out = run.log();
        }
        // Its output took the whole 1280x720 window it set, at GUI scale 2, and presented the page.
        assertEquals(List.of(1280, 720), List.of(opened.width(), opened.height()));
        assertTrue(opened.presentedFrames() > 0, String.valueOf(opened));
        assertEquals(2, mc.getWindow().getGuiScale());
        assertTrue(out.contains("CBN_NATIVE_WINDOW_MINECRAFT_FAIL") && out.contains("Actual WGSL/DOM error: ")
                && out.contains("WebGPU unavailable: navigator.gpu is missing"), out);
        assertFalse(mc.isRunning());
    }
}
