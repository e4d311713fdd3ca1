package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetor.browser.ExperimentalWebGpu;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 28 in the stand-in game on the stand-in GPU bundle, in the game's own loop where the tick
 * mixin drives it (its tick at the head of each game tick, its frame after each run of the loop),
 * as far as the stand-in runtime carries it: its page has no WebGPU there (HtmlUnit has no
 * navigator.gpu).
 */
class NativeOutputSmokeTest {
    static {
        // Both properties are set before the test method runs.
        System.setProperty("cbn.development", "true");
        System.setProperty("cbn.webgpu.nativeOutputSmoke", "true");
    }

    @TempDir Path game;

    @Test
    void nativeOutputCheckOpensItsPageOverTheWindowThenStopsTheGameAtThePagesWebGpuError() throws Exception {
        try (var run = new CheckRun(game, true)) {
            // The output as last seen while the check runs, from when it sets its GUI scale until its
            // failure deselects it.
            run.await(() -> run.mc().getWindow().getGuiScale() == 2);
            ExperimentalWebGpu.NativeOutput[] opened = {null};
            // Reads the state until it throws IllegalStateException. The last successful read is
            // kept in opened[0].
            run.await(() -> {
                try {
                    opened[0] = ExperimentalWebGpu.nativeOutputState();
                } catch (IllegalStateException deselected) {
                    return true;
                }
                return false;
            });
            run.ended();
            // Its output took the whole 1280x720 window it set, at GUI scale 2, and presented the page.
            assertEquals(List.of(1280, 720), List.of(opened[0].width(), opened[0].height()));
            assertTrue(opened[0].presentedFrames() > 0, String.valueOf(opened[0]));
            assertEquals(2, run.mc().getWindow().getGuiScale());
            String out = run.log();
            assertTrue(out.contains("CBN_NATIVE_WINDOW_MINECRAFT_FAIL") && out.contains("Actual WGSL/DOM error: ")
                    && out.contains("WebGPU unavailable: navigator.gpu is missing"), out);
            assertFalse(run.mc().isRunning());
        }
    }
}
