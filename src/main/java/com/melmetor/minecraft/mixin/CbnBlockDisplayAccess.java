/*
 * Exposes the block display entity's setBlockState through a Mixin invoker, so other code can
 * change the block it shows.
 */
package com.melmetor.minecraft.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.BlockDisplay.class)
public interface CbnBlockDisplayAccess {
    @Invoker("setBlockState") void cbn$blockState(BlockState state);
}
