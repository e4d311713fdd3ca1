// Stand-in for the game's NBT tag, written from this project's calls.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    /** Estimated memory size. */
    int sizeInBytes();

    default Optional<Number> asNumber() { return Optional.empty(); }

    default Optional<String> asString() { return Optional.empty(); }
}
