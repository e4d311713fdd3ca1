/*
 * Intercepts two GUI state submissions at their start. Picture-in-picture states go through
 * CbnModelPip.wrap, and a wrapped result is resubmitted in place of the original. An item is added
 * only when CbnItemOpacity.capture returns true for it.
 */
package com.melmetor.minecraft.mixin;

import com.melmetor.minecraft.CbnItemOpacity;
import com.melmetor.minecraft.CbnModelPip;

import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Wraps model-preview submissions and lets item opacity capture or drop items. */
@Mixin(GuiRenderState.class)
public abstract class CbnGuiStateMixin {
    @Inject(
            method = "addPicturesInPictureState",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cbn$ownedModelTarget(final PictureInPictureRenderState state, final CallbackInfo ci) {
        final PictureInPictureRenderState wrapped = CbnModelPip.wrap(state);
        // A reference comparison detects wrapping. The recursive call re-enters this hook with the
        // wrapped state, so wrap must return that state unchanged, or the call would loop.
        if (wrapped != state) {
            ((GuiRenderState) (Object) this).addPicturesInPictureState(wrapped);
            ci.cancel();
        }
    }

    @Inject(
            method = "addItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cbn$captureOpacity(final GuiItemRenderState item, final CallbackInfo ci) {
        // A false result drops the item before vanilla adds it to the state.
        if (!CbnItemOpacity.capture(item)) {
            ci.cancel();
        }
    }

}
