package com.melmetor.neoforge;

import com.melmetor.minecraft.CbnGpuDevTools;
import com.melmetor.minecraft.CbnGpuHudSmoke;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Loaded only on the physical client; the id must match the mods.toml modId.
 */
@Mod(value = "cbn", dist = Dist.CLIENT)
public final class CbnMod {
    // This constructor gets called on the client side.
    public CbnMod (IEventBus modBus) {
        // The developer tools and the GPU HUD check draw above every other layer; the HUD check
        // also advances once per client tick.
        modBus.addListener(RegisterGuiLayersEvent.class, event -> event.registerAboveAll(
                Identifier.fromNamespaceAndPath("cbn", "developer"), (g, delta) -> { CbnGpuDevTools.render(g); CbnGpuHudSmoke.render(g); }));
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, event -> {
            Minecraft mc = Minecraft.getInstance();
            CbnGpuHudSmoke.tick(mc, mc.gameDirectory.toPath());
        });
    }
}
