// Stand-in for the game's frame timing, written from this project's calls.
package net.minecraft.client;

public interface DeltaTracker {
    /** How far the game is into the current tick, 0 to 1. */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
