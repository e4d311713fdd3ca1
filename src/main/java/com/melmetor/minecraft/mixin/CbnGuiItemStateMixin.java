/*
 * Adds an opacity tint and an optional rounded mesh to every GUI item render state. Both are
 * exposed through CbnOpacityState getters and setters, which the GUI renderer mixin reads when it
 * composites items.
 */
package com.melmetor.minecraft.mixin;

import com.melmetor.core.RoundedItemMesh;
import com.melmetor.minecraft.CbnOpacityState;

import net.minecraft.client.renderer.state.gui.GuiItemRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Private state carried by vanilla's item primitive. */
@Mixin(GuiItemRenderState.class)
public abstract class CbnGuiItemStateMixin implements CbnOpacityState {
    /**
     * -1 marks an unset tint. The renderer then keeps the vanilla blit, unless a rounded mesh is
     * set.
     */
    @Unique private int cbn$opacityTint = -1;
    @Unique private RoundedItemMesh cbn$roundedMesh;

    @Override public int cbn$opacityTint() { return cbn$opacityTint; }

    @Override public void cbn$opacityTint(int value) { cbn$opacityTint = value; }

    @Override public RoundedItemMesh cbn$roundedMesh() { return cbn$roundedMesh; }

    @Override public void cbn$roundedMesh(RoundedItemMesh value) { cbn$roundedMesh = value; }
}
