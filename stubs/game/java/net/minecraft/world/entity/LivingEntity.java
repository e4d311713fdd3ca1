// Stand-in for the game's living entity, written from this project's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private boolean baby;

    protected LivingEntity(Level level) { super(level); }

    public boolean isBaby() { return baby; }

    public void setBaby(boolean value) { baby = value; }
}
