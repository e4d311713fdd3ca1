// Stand-in for the game's NBT short, written from this project's calls.
package net.minecraft.nbt;

import java.util.Optional;

public record ShortTag(short value) implements Tag {
    @Override public int sizeInBytes() { return 10; }

    @Override public Optional<Number> asNumber() { return Optional.of(value); }
}
