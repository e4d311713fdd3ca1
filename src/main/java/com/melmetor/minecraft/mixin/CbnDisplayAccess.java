/*
 * Exposes the display entity's setTransformation through a Mixin invoker, so other code can set
 * its transform.
 */
package com.melmetor.minecraft.mixin;

import com.mojang.math.Transformation;

import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.class)
public interface CbnDisplayAccess {
    @Invoker("setTransformation") void cbn$transformation(Transformation transform);
}
