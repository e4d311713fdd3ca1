// Stand-in for the game's block entity, written from this project's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public abstract class BlockEntity {
    protected final BlockPos pos;
    protected final BlockState state;
    protected Level level;
    private ValueInput loaded;

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public void setLevel(Level value) { level = value; }

    /** Takes the saved data with its components; the stand-in keeps it as it was read. */
    public void loadWithComponents(ValueInput input) { loaded = input; }
}
