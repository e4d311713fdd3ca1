// Stand-in for the game's display entities, written from this project's calls.
package net.minecraft.world.entity;

import com.mojang.math.Transformation;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** An entity that only shows something: a block or an item, under a transformation. */
public abstract class Display extends Entity {
    /**
     * Drops the type argument, unlike the game, whose entity keeps its type.
     */
    private Transformation transformation;

    protected Display(EntityType<?> type, Level level) { super(level); }

    private void setTransformation(Transformation value) { transformation = value; }

    public static class BlockDisplay extends Display {
        private BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        private void setBlockState(BlockState value) { blockState = value; }
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }

        private void setItemStack(ItemStack value) { itemStack = value; }

        private void setItemTransform(ItemDisplayContext value) { itemTransform = value; }
    }
}
