// Stand-in for the game's block render shapes, written from this project's calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE, MODEL
}
