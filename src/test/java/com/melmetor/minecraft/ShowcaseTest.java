package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetor.neoforge.CbnMod;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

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
import org.lwjgl.glfw.GLFW;

/**
 * Job 26, interactive, in the stand-in game on the stand-in GPU bundle: CbnMod's tick listener and
 * GUI layer run the showcase, the mouse mixin hands it the player's clicks. The lab
 * page has no WebGPU there (HtmlUnit has no navigator.gpu), but its exit button and the native
 * cleanup behind it work.
 */
class ShowcaseTest {
    static {
        System.setProperty("cbn.webgpu.showcase", "true");
    }

    @TempDir Path game;

    @Test
    void showcaseOpensTheLabInItsWorldAndThePagesExitButtonClosesItCleanly() throws Exception {
        Minecraft mc = new Minecraft(game.toFile(), 854, 480);
        CheckRun.platform(true);
        IEventBus modBus = BusBuilder.builder().build();
        new CbnMod(modBus);
        GuiLayer layer = modBus.post(new RegisterGuiLayersEvent(new LinkedHashMap<>())).layers().values().iterator().next();
        long window = mc.getWindow().handle();
        String out;
        try (var run = new CheckRun()) {
            boolean shown = false;
            for (int tick = 0; mc.isRunning() && tick < 2400; tick++) {
                NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                var g = new GuiGraphicsExtractor(mc);
                layer.render(g, mc.getDeltaTracker());
                CbnGpuFrontTexture.afterGuiDraw();
                // Once the lab is drawn, before the showcase reads its state, the player clicks Exit
                // (CSS centre halved: the 1280x720 lab fills the window at GUI scale 2).
                if (!shown && g.drawn.stream().anyMatch(d -> d.startsWith("blit ") && d.endsWith(" 0,0 1280x720"))) {
                    shown = true;
                    int[] exit = CheckRun.centre(game, "/assets/cbn/webgpu/kinetic-lab.html", 1280, 720, "", "#exit");
                    double x = exit[0] / 2.0, y = exit[1] / 2.0;
                    CbnGpuShowcase.move(window, x, y);
                    assertTrue(CbnGpuShowcase.button(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, x, y));
                    assertTrue(CbnGpuShowcase.button(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, x, y));
                }
                Thread.sleep(5);
            }
            out = run.log();
        }
        var size = mc.getWindow();
        assertEquals(List.of(1280, 720, 2), List.of(size.getWidth(), size.getHeight(), size.getGuiScale()));
        assertTrue(out.contains("CBN_WEBGPU_SHOWCASE_OPEN: 1280x720 physical pixels, GUIscale=2 native HUD, automated=false"), out);
        // lab.close from the page closed the lab once; its native views, surfaces and GUI leases
        // were all given back before the game was stopped.
        assertTrue(out.contains("CBN_WEBGPU_MINECRAFT_SHOWCASE_CLOSED: ")
                && out.contains("nativeCloseCallbacks=1 trackedCleanup=0"), out);
        assertFalse(out.contains("FAIL"), out);
        assertFalse(mc.isRunning());
    }
}
