/*
 * Builds a one-block preview for a block entity from its registered renderer, with full-bright
 * lighting, and can draw an optional entity state underneath it. The block's state is extracted
 * once when the preview is built; each submit then draws the base entity first, inside its own
 * pose push and pop, and then the block.
 */
package com.melmetor.minecraft;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

final class CbnBlockEntityPreview {
    static <T extends BlockEntity, S extends BlockEntityRenderState> CbnPreviewRenderState extract(
            T entity, EntityRenderState base) {
        // The dispatcher gives null when no renderer is registered for this block entity's type,
        // so no preview can be built.
        BlockEntityRenderer<T, S> renderer = Minecraft.getInstance().getBlockEntityRenderDispatcher()
                .getRenderer(entity);
        if (renderer == null)
            throw new IllegalArgumentException("No registered block-entity renderer");
        S snapshot = renderer.createRenderState();
        // Extraction runs once, here, at partial tick 0 with a zero camera position, not on each
        // submit.
        renderer.extractRenderState(entity, snapshot, 0.0F, Vec3.ZERO, null);
        // Full-bright lighting for the preview.
        snapshot.lightCoords = 0x00F000F0;
        return new CbnPreviewRenderState() {
            {
                // Describes a one-block cube: width and height 1, with its vertical center at half
                // height.
                boundingBoxHeight = 1.0F;
                boundingBoxWidth = 1.0F;
                centerY = 0.5F;
            }

            @Override
            public void submit(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
                if (base != null) {
                    // Pushing and popping keeps any transform the base entity applies from
                    // shifting the block drawn after it.
                    pose.pushPose();
                    try {
                        Minecraft.getInstance().getEntityRenderDispatcher().submit(
                                base, camera, 0, 0, 0, pose, collector);
                    } finally {
                        pose.popPose();
                    }
                }
                // Block models span 0 to 1 on x and z, so this centers the block on the origin:
                // the corner at x 0 moves to -0.5 and x 1 moves to 0.5.
                pose.translate(-0.5, 0.0, -0.5);
                renderer.submit(snapshot, pose, collector, camera);
            }
        };
    }
}
