// Stand-in for the game's item, written from this project's calls.
package net.minecraft.world.item;

import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    @Override public Item asItem() { return this; }
}
