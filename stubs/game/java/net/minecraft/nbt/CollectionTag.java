// Stand-in for the game's NBT collection, written from this project's calls.
package net.minecraft.nbt;

public interface CollectionTag extends Tag {
    int size();

    Tag get(int index);
}
