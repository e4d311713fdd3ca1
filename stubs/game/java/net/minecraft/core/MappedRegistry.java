// Stand-in for the game's map-backed registry, written from this project's calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /**
     * Unlike the game's registry, this one never freezes, and a value registered twice silently
     * takes the later id.
     */
    void put(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Already registered: " + id);
        byId.put(id, value);
        byValue.put(value, id);
    }

    @Override public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }

    @Override public Identifier getKey(T value) { return byValue.get(value); }
}
