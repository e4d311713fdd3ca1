// Stand-in for the game's tick rate state, written from this project's calls.
package net.minecraft.world;

public class TickRateManager {
    private float tickrate = 20;
    private boolean frozen;

    public float tickrate() { return tickrate; }

    public void setTickRate(float value) { tickrate = value; }

    public boolean isFrozen() { return frozen; }

    public void setFrozen(boolean value) { frozen = value; }
}
