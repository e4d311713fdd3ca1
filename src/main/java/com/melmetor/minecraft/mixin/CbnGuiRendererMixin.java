/*
 * Hooks the GUI renderer at three points. Owned picture-in-picture states are prepared by their
 * own renderer, and two signature variants are grouped so that exactly one injection must match.
 * After the GUI render returns, the front texture hook runs and then the benchmark hook. An atlas
 * item blit is replaced when its state carries a rounded mesh or a tint other than -1; otherwise
 * vanilla draws it.
 */
package com.melmetor.minecraft.mixin;

import com.melmetor.core.RoundedItemMesh;
import com.melmetor.minecraft.CbnGpuBenchmark;
import com.melmetor.minecraft.CbnGpuFrontTexture;
import com.melmetor.minecraft.CbnItemOpacity;
import com.melmetor.minecraft.CbnModelPip;
import com.melmetor.minecraft.CbnOpacityState;
import com.melmetor.minecraft.CbnRoundedItemState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import net.minecraft.client.gui.render.GuiItemAtlas;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Group;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Prepares owned model previews with their own renderer, composites tinted
 * and rounded items, and notifies the GPU front texture and benchmark after
 * the GUI has been drawn.
 */
@Mixin(GuiRenderer.class)
public abstract class CbnGuiRendererMixin {
    @Shadow @Final private GuiRenderState renderState;
    @Shadow @Final private FeatureRenderDispatcher featureRenderDispatcher;

    /**
     * Targets the void variant of the method. require = 0 lets it be absent, while the group's min
     * 1 and max 1 demand that exactly one of this and the boolean variant apply.
     */
    @Inject(method = "preparePictureInPictureState(Lnet/minecraft/client/renderer/state/gui/pip/PictureInPictureRenderState;I)V",
            at = @At("HEAD"), cancellable = true, require = 0)
    @Group(name = "cbnOwnedModelPip", min = 1, max = 1)
    private void cbn$fabricModelPip(PictureInPictureRenderState state, int scale, CallbackInfo ci) {
        // Only CbnModelPip.State is diverted, and cancelling skips vanilla preparation for it.
        // Every other state falls through untouched.
        if (state instanceof CbnModelPip.State owned) {
            owned.renderer().prepare(owned.entity(), renderState, featureRenderDispatcher, scale);
            ci.cancel();
        }
    }

    @Inject(method = "preparePictureInPictureState(Lnet/minecraft/client/renderer/state/gui/pip/PictureInPictureRenderState;IZ)Z",
            at = @At("HEAD"), cancellable = true, require = 0)
    @Group(name = "cbnOwnedModelPip", min = 1, max = 1)
    private void cbn$neoModelPip(PictureInPictureRenderState state, int scale, boolean firstPass,
                                 CallbackInfoReturnable<Boolean> ci) {
        if (state instanceof CbnModelPip.State owned) {
            owned.renderer().prepare(owned.entity(), renderState, featureRenderDispatcher, scale);
            // Setting the return value cancels the method and returns true for the owned state.
            ci.setReturnValue(true);
        }
    }

    /** Runs the front texture and benchmark hooks once the GUI render returns. */
    @Inject(method = "render", at = @At("RETURN"))
    private void cbn$returnNativeGpuFront(CallbackInfo ci) {
        // Runs at return, so both hooks see the fully drawn GUI, and the front texture comes
        // before the benchmark.
        CbnGpuFrontTexture.afterGuiDraw();
        CbnGpuBenchmark.afterGuiDraw();
    }

    @Inject(
            method = "submitBlitFromItemAtlas",
            at = @At("HEAD"),
            cancellable = true
    )
    private void cbn$compositeItem(
            final GuiItemRenderState item,
            final GuiItemAtlas.SlotView slot,
            final CallbackInfo ci
    ) {
        // CbnGuiItemStateMixin adds CbnOpacityState to every GuiItemRenderState, so this cast
        // holds for any item.
        final CbnOpacityState tagged = (CbnOpacityState) item;
        final int tint = tagged.cbn$opacityTint();
        final RoundedItemMesh mesh = tagged.cbn$roundedMesh();

        // A rounded mesh takes priority over a plain tint, so the item is drawn rounded even when
        // the tint is -1.
        if (mesh != null) {
            // The pose is copied into a new matrix, so later changes to the item's pose don't
            // touch the queued state. UVs come from the atlas slot, sampled with nearest filtering
            // and repeat.
            renderState.addGlyphToCurrentLayer(new CbnRoundedItemState(
                    TextureSetup.singleTexture(
                            slot.textureView(),
                            RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)
                    ),
                    new Matrix3x2f(item.pose()),
                    item.x(), item.y(),
                    slot.u0(), slot.u1(),
                    slot.v0(), slot.v1(),
                    tint,
                    mesh,
                    item.scissorArea(),
                    item.bounds()
            ));
            // Tells CbnItemOpacity that the item was composited and that it was rounded. The
            // return then skips the tint-only path.
            CbnItemOpacity.composited();
            CbnItemOpacity.rounded();
            ci.cancel();
            return;
        }

        // An untouched tint leaves the vanilla blit in place.
        if (tint == -1) return;

        // A tinted item is blitted as a 16 by 16 quad with premultiplied alpha. For example, an
        // item at (40, 20) covers (40, 20) to (56, 36).
        renderState.addBlitToCurrentLayer(new BlitRenderState(
                RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                TextureSetup.singleTexture(
                        slot.textureView(),
                        RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST)
                ),
                item.pose(),
                item.x(), item.y(),
                item.x() + 16, item.y() + 16,
                slot.u0(), slot.u1(), slot.v0(), slot.v1(),
                tint,
                item.scissorArea(),
                null
        ));
        CbnItemOpacity.composited();
        // Cancelling stops the vanilla blit, so the item is not drawn twice.
        ci.cancel();
    }
}
