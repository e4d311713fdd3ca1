// Stand-in for the game's player arm width, written from this project's calls.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    WIDE, SLIM
}
