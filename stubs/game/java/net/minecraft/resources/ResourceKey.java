// Stand-in for the game's registry key, written from this project's calls.
package net.minecraft.resources;

/** A value's id within the registry named registry. */
public record ResourceKey<T>(Identifier registry, Identifier location) {
}
