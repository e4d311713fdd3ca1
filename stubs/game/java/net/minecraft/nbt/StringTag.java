// Stand-in for the game's NBT string, written from this project's calls.
package net.minecraft.nbt;

import java.util.Optional;

public record StringTag(String value) implements Tag {
    @Override public int sizeInBytes() { return 36 + 2 * value.length(); }

    @Override public Optional<String> asString() { return Optional.of(value); }
}
