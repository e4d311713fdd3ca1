package com.melmetor.neoforge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;

/**
 * Loaded only on the physical client; the id must match the mods.toml modId.
 */
@Mod(value = "cbn", dist = Dist.CLIENT)
public final class CbnMod {
    // This constructor gets called on the client side.
    public CbnMod () {}
}
