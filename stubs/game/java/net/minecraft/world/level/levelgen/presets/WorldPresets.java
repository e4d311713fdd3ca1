// Stand-in for the game's world preset keys, written from this project's calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldPresets {
    private static final Identifier REGISTRY = Identifier.withDefaultNamespace("worldgen/world_preset");
    public static final ResourceKey<WorldPreset> NORMAL = new ResourceKey<>(REGISTRY, Identifier.withDefaultNamespace("normal"));
    public static final ResourceKey<WorldPreset> FLAT = new ResourceKey<>(REGISTRY, Identifier.withDefaultNamespace("flat"));

    private WorldPresets() {
    }
}
