// Stand-in for the game's NBT double, written from this project's calls.
package net.minecraft.nbt;

import java.util.Optional;

public record DoubleTag(double value) implements Tag {
    @Override public int sizeInBytes() { return 16; }

    @Override public Optional<Number> asNumber() { return Optional.of(value); }
}
