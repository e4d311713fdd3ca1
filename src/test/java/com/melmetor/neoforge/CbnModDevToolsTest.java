package com.melmetor.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmetor.minecraft.CbnGpuDevTools;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

class CbnModDevToolsTest {
    static {
        System.setProperty("cbn.development", "true");
        System.setProperty("cbn.webgpu.softwareOnly", "true");
    }

    @TempDir Path game;

    @Test
    void guiLayerDrawsTheDeveloperViewOnceOpened() {
        Minecraft mc = new Minecraft(game.toFile(), 1280, 720);
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "amd64");
        IEventBus modBus = BusBuilder.builder().build();
        new CbnMod(modBus);
        GuiLayer layer = modBus.post(new RegisterGuiLayersEvent(new LinkedHashMap<>())).layers().values().iterator().next();
        GuiGraphicsExtractor closed = new GuiGraphicsExtractor(mc);
        layer.render(closed, mc.getDeltaTracker());
        assertEquals(List.of(), closed.drawn);

        // F10 opens the workbench, as the options, keyboard and tick mixins call the dev tools.
        CbnGpuDevTools.mappings();
        CbnGpuDevTools.tick();
        CbnGpuDevTools.key(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_F10, 0, 0));
        CbnGpuDevTools.tick();
        assertTrue(CbnGpuDevTools.ownsCursor());
        GuiGraphicsExtractor open = new GuiGraphicsExtractor(mc);
        layer.render(open, mc.getDeltaTracker());
        assertEquals("stratum", open.drawn.getFirst());
    }
}
