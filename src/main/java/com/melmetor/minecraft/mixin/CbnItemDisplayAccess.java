/*
 * Exposes the item display entity's setItemStack and setItemTransform through Mixin invokers, so
 * other code can set the shown stack and its display context.
 */
package com.melmetor.minecraft.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.ItemDisplay.class)
public interface CbnItemDisplayAccess {
    @Invoker("setItemStack") void cbn$item(ItemStack stack);
    @Invoker("setItemTransform") void cbn$context(ItemDisplayContext context);
}
