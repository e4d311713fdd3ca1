package com.melmetor.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CbnModTest {
    static {
        // Read once when the HUD check first loads; the build gives each test class its own JVM.
        System.setProperty("cbn.webgpu.hudSmoke", "true");
    }

    @TempDir Path game;

    @Test
    void modStartRegistersOneGuiLayerAndATickListenerThatDrivesTheHudCheck() {
        Minecraft mc = new Minecraft(game.toFile(), 854, 480);
        IEventBus modBus = BusBuilder.builder().build();
        new CbnMod(modBus);
        Map<Identifier, GuiLayer> layers = modBus.post(new RegisterGuiLayersEvent(new LinkedHashMap<>())).layers();
        assertEquals(List.of(Identifier.fromNamespaceAndPath("cbn", "developer")), List.copyOf(layers.keySet()));
        // The HUD check's first tick keeps the game running when unfocused; with no GPU bundle
        // configured it then fails and stops the game.
        assertTrue(mc.options.pauseOnLostFocus && mc.isRunning());
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertFalse(mc.options.pauseOnLostFocus);
        assertFalse(mc.isRunning());
    }
}
