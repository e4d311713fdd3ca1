/*
 * Diverts entity submissions whose state is a CbnPreviewRenderState to the preview's own submit,
 * wrapped in a pose push and pop. Vanilla's entity submission is skipped for those states, and all
 * other states pass through unchanged.
 */
package com.melmetor.minecraft.mixin;

import com.melmetor.minecraft.CbnPreviewRenderState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class CbnPreviewDispatcherMixin {
    @Inject(method = "submit", at = @At("HEAD"), cancellable = true)
    private void cbn$preview(
            EntityRenderState state, CameraRenderState camera,
            double x, double y, double z, PoseStack pose,
            SubmitNodeCollector collector, CallbackInfo ci
    ) {
        if (state instanceof CbnPreviewRenderState preview) {
            // The push here and the pop in finally keep the pose stack balanced, even when submit
            // throws.
            pose.pushPose();
            try {
                preview.submit(pose, collector, camera);
            } catch (RuntimeException | LinkageError ex) {
                // Record the failure on the preview instead of propagating it.
                preview.failure = ex.getClass().getSimpleName() + ": " + ex.getMessage();
            } finally {
                pose.popPose();
            }
            // Vanilla submission is cancelled whether the preview's submit succeeded or failed.
            ci.cancel();
        }
    }
}
