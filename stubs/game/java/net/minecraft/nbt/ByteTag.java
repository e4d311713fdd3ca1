// Stand-in for the game's NBT byte, written from this project's calls.
package net.minecraft.nbt;

import java.util.Optional;

public record ByteTag(byte value) implements Tag {
    @Override public int sizeInBytes() { return 9; }

    @Override public Optional<Number> asNumber() { return Optional.of(value); }
}
