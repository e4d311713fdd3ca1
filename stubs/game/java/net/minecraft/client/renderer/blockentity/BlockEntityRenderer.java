// Stand-in for the game's block entity renderer, written from this project's calls.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Has no default methods, unlike the game's, which add off-screen and view-distance checks.
 */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    S createRenderState();

    void extractRenderState(T entity, S state, float partialTick, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay crumbling);

    void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);
}
