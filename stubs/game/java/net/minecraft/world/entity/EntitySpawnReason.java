// Stand-in for the game's spawn reasons, written from this project's calls.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND
}
