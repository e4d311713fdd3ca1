// Stand-in for the game's entity, written from this project's calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public abstract class Entity {
    protected final Level level;
    private UUID uuid = UUID.randomUUID();
    /**
     * Every entity's id starts at 0 in this stub, while the game numbers each new entity from a
     * counter.
     */
    private int id;
    private double x, y, z;
    private boolean silent, removed;
    private int tickCount;
    private ValueInput loaded;

    protected Entity(Level level) { this.level = level; }

    public boolean isAlive() { return !removed; }

    public boolean isRemoved() { return removed; }

    public void discard() { removed = true; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID value) { uuid = value; }

    public int getId() { return id; }

    public void setId(int value) { id = value; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public void setSilent(boolean value) { silent = value; }

    /** Takes the saved data; the stand-in entity keeps it as it was read. */
    public void load(ValueInput input) { loaded = input; }

    public void tick() { tickCount++; }
}
