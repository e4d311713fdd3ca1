// Stand-in for the game's saved-data reader, written from this project's calls.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public interface ValueInput {
    CompoundTag tag();
}
