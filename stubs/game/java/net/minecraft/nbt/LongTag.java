// Stand-in for the game's NBT long, written from this project's calls.
package net.minecraft.nbt;

import java.util.Optional;

public record LongTag(long value) implements Tag {
    @Override public int sizeInBytes() { return 16; }

    @Override public Optional<Number> asNumber() { return Optional.of(value); }
}
