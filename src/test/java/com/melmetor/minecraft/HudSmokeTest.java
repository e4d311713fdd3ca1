package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.NeoForge;

import com.melmetor.neoforge.CbnMod;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 25 in the stand-in game on the stand-in GPU bundle: CbnMod's tick listener and GUI layer run
 * the HUD check as far as the stand-in runtime carries it. Its page has no WebGPU there
 * (HtmlUnit has no navigator.gpu), so the check ends at its first page-state read.
 */
class HudSmokeTest {
    static {
        System.setProperty("cbn.webgpu.hudSmoke", "true");
    }

    @TempDir Path game;

    @Test
    void hudCheckMakesItsWorldShowsThePageThenStopsTheGameAtThePagesWebGpuError() throws Exception {
        Minecraft mc = new Minecraft(game.toFile(), 854, 480);
        CheckRun.platform(true);
        IEventBus modBus = BusBuilder.builder().build();
        new CbnMod(modBus);
        GuiLayer layer = modBus.post(new RegisterGuiLayersEvent(new LinkedHashMap<>())).layers().values().iterator().next();
        String out;
        boolean drawn = false;
        try (var run = new CheckRun()) {
            // One tick and one frame at a time; the GUI renderer's mixin returns the drawn GPU
            // fronts once the GUI is drawn.
            for (int tick = 0; mc.isRunning() && tick < 2400; tick++) {
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                var g = new GuiGraphicsExtractor(mc);
                layer.render(g, mc.getDeltaTracker());
                CbnGpuFrontTexture.afterGuiDraw();
                drawn |= g.drawn.contains("fill ff204060 60,60 640x360")
                        && g.drawn.stream().anyMatch(d -> d.startsWith("blit ") && d.endsWith(" 60,60 512x320"));
                Thread.sleep(5);
            }
            out = run.log();
        }
        assertTrue(out.contains("CBN_WEBGPU_HUD_PREPARED"), out);
        // Its world: a 1280x720 window at GUI scale 1, a flat creative world made through the
        // world creation screen, the HUD drawn over its backdrop at physical 60,60.
        assertEquals(1280, mc.getWindow().getWidth());
        assertEquals(1, mc.getWindow().getGuiScale());
        assertEquals(GameType.CREATIVE, mc.gameMode.getPlayerMode());
        assertTrue(drawn, "HUD over its backdrop");
        // The hundred title patches reached the page as their last one; then its WebGPU error ends
        // the check, and the game is stopped.
        assertTrue(out.contains("CBN_WEBGPU_MINECRAFT_HUD_FAIL") && out.contains("Page error: ")
                && out.contains("\"binding\":\"Bound native HUD 99\"")
                && out.contains("WebGPU unavailable: navigator.gpu is missing"), out);
        assertFalse(mc.isRunning());
    }
}
