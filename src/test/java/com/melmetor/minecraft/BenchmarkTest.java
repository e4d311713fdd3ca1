package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetor.neoforge.CbnMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 27 in the stand-in game on the stand-in GPU bundle: the benchmark rides on the showcase,
 * which CbnMod's tick listener and GUI layer run, the GUI renderer's mixin calling its frame hook.
 * It starts only once the lab runs its WebGPU scene; on the stand-in runtime the lab page has no
 * WebGPU (HtmlUnit has no navigator.gpu), so the run ends at the showcase's first state read.
 */
class BenchmarkTest {
    static {
        System.setProperty("cbn.webgpu.showcase", "true");
        System.setProperty("cbn.webgpu.benchmark", "true");
    }

    @TempDir Path game;

    @Test
    void benchmarkSetsUpItsUncappedGameThenThePagesWebGpuErrorStopsItBeforeItsFirstStage() throws Exception {
        Minecraft mc = new Minecraft(game.toFile(), 854, 480);
        CheckRun.platform(true);
        IEventBus modBus = BusBuilder.builder().build();
        new CbnMod(modBus);
        GuiLayer layer = modBus.post(new RegisterGuiLayersEvent(new LinkedHashMap<>())).layers().values().iterator().next();
        String out;
        try (var run = new CheckRun()) {
            for (int tick = 0; mc.isRunning() && tick < 2400; tick++) {
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                layer.render(new GuiGraphicsExtractor(mc), mc.getDeltaTracker());
                CbnGpuFrontTexture.afterGuiDraw();
                CbnGpuBenchmark.afterGuiDraw();
                Thread.sleep(5);
            }
            out = run.log();
        }
        // The game as the benchmark measures it: 240 FPS cap, no vsync, no idle limit but minimised.
        assertEquals(List.of(240, false, InactivityFpsLimit.MINIMIZED), List.of(mc.options.framerateLimit().get(),
                mc.options.enableVsync().get(), mc.options.inactivityFpsLimit().get()));
        // The lab page got its colour space from the showcase and reported its error at the first read.
        assertTrue(out.contains("CBN_WEBGPU_MINECRAFT_HUD_FAIL: showcase") && out.contains("Page error: ")
                && out.contains("\"colorSpace\":\"srgb\"") && out.contains("WebGPU unavailable: navigator.gpu is missing"), out);
        assertFalse(out.contains("CBN_WEBGPU_BENCHMARK_STAGE"), out);
        assertFalse(CbnGpuBenchmark.active() || CbnGpuBenchmark.done());
        assertFalse(Files.exists(game.resolve("cbn-kinetic-benchmark.json")));
        assertFalse(mc.isRunning());
    }
}
