// Stand-in for the game's world, written from this project's calls.
package net.minecraft.world.level;

public abstract class Level {
}
