// Stand-in for the game's item display contexts, written from this project's calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE, GUI, FIXED
}
