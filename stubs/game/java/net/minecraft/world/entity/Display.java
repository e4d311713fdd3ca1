// Stand-in for the game's display entities, written from this project's calls.
package net.minecraft.world.entity;

import com.melmetor.minecraft.mixin.CbnBlockDisplayAccess;
import com.melmetor.minecraft.mixin.CbnDisplayAccess;
import com.melmetor.minecraft.mixin.CbnItemDisplayAccess;
import com.mojang.math.Transformation;

import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * An entity that only shows something: a block or an item, under a transformation. Carries what the project's
 * accessor mixins add (CbnDisplayAccess and the block and item ones), as the stand-in has no mixin loader.
 */
public abstract class Display extends Entity implements CbnDisplayAccess {
    private Transformation transformation;

    protected Display(EntityType<?> type, Level level) { super(level); }

    private void setTransformation(Transformation value) { transformation = value; }

    @Override public void cbn$transformation(Transformation value) { setTransformation(value); }

    public static class BlockDisplay extends Display implements CbnBlockDisplayAccess {
        private BlockState blockState;

        public BlockDisplay(EntityType<?> type, Level level) { super(type, level); }

        private void setBlockState(BlockState value) { blockState = value; }

        @Override public void cbn$blockState(BlockState value) { setBlockState(value); }
    }

    public static class ItemDisplay extends Display implements CbnItemDisplayAccess {
        private ItemStack itemStack = ItemStack.EMPTY;
        private ItemDisplayContext itemTransform = ItemDisplayContext.NONE;

        public ItemDisplay(EntityType<?> type, Level level) { super(type, level); }

        private void setItemStack(ItemStack value) { itemStack = value; }

        private void setItemTransform(ItemDisplayContext value) { itemTransform = value; }

        @Override public void cbn$item(ItemStack value) { setItemStack(value); }

        @Override public void cbn$context(ItemDisplayContext value) { setItemTransform(value); }
    }
}
