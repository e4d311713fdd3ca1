// Stand-in for the game's registry, written from this project's calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface Registry<T> {
    Optional<T> getOptional(Identifier id);

    /** The value's id, or null for a value not registered here. */
    Identifier getKey(T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        ((MappedRegistry<V>) registry).put(id, value);
        return value;
    }
}
