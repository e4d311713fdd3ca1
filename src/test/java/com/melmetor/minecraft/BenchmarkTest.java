package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 27 in the stand-in game on the stand-in GPU bundle: the benchmark rides on the showcase,
 * which CbnMod's tick listener and GUI layer run in the game's own loop, the GUI renderer's mixin
 * calling its frame hook. It starts only once the lab runs its WebGPU scene; on the stand-in
 * runtime the lab page has no WebGPU (HtmlUnit has no navigator.gpu), so the run ends at the
 * showcase's first state read.
 */
class BenchmarkTest {
    static {
        // Set when the class loads, before the test starts the game.
        System.setProperty("cbn.webgpu.showcase", "true");
        System.setProperty("cbn.webgpu.benchmark", "true");
    }

    @TempDir Path game;

    @Test
    void benchmarkSetsUpItsUncappedGameThenThePagesWebGpuErrorStopsItBeforeItsFirstStage() throws Exception {
        // true puts the GPU bundle in place before the game starts.
        try (var run = new CheckRun(game, true)) {
            // The benchmark stops the game itself; this waits for that.
            run.ended();
            String out = run.log();
            Minecraft mc = run.mc();
            // The game as the benchmark measures it: 240 FPS cap, no vsync, no idle limit but minimised.
            assertEquals(List.of(240, false, InactivityFpsLimit.MINIMIZED), List.of(mc.options.framerateLimit().get(),
                    mc.options.enableVsync().get(), mc.options.inactivityFpsLimit().get()));
            // The lab page got its colour space from the showcase and reported its error at the first read.
            assertTrue(out.contains("CBN_WEBGPU_MINECRAFT_HUD_FAIL: showcase") && out.contains("Page error: ")
                    && out.contains("\"colorSpace\":\"srgb\"") && out.contains("WebGPU unavailable: navigator.gpu is missing"), out);
            assertFalse(out.contains("CBN_WEBGPU_BENCHMARK_STAGE"), out);
            // Neither running nor finished: no stage began.
            assertFalse(CbnGpuBenchmark.active() || CbnGpuBenchmark.done());
            // No results file was written.
            assertFalse(Files.exists(game.resolve("cbn-kinetic-benchmark.json")));
            assertFalse(mc.isRunning());
        }
    }
}
