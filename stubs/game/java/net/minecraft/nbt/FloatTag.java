// Stand-in for the game's NBT float, written from this project's calls.
package net.minecraft.nbt;

import java.util.Optional;

public record FloatTag(float value) implements Tag {
    @Override public int sizeInBytes() { return 12; }

    @Override public Optional<Number> asNumber() { return Optional.of(value); }
}
