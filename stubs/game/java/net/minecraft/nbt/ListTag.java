// Stand-in for the game's NBT list, written from this project's calls.
package net.minecraft.nbt;

import java.util.List;

public record ListTag(List<Tag> values) implements CollectionTag {
    @Override public int size() { return values.size(); }

    @Override public Tag get(int index) { return values.get(index); }

    @Override public int sizeInBytes() { return 36 + 4 * values.size() + values.stream().mapToInt(Tag::sizeInBytes).sum(); }
}
