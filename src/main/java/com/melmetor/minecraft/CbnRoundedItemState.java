/*
 * Draws an item texture through a rounded mesh as a premultiplied-alpha GUI element. Each mesh
 * vertex, in a 16-unit item square, is offset by x and y and mapped linearly into the u0..u1 and
 * v0..v1 texture range. It is colored with the tint's opacity times that vertex's coverage.
 */
package com.melmetor.minecraft;

import com.melmetor.core.NativeOpacity;
import com.melmetor.core.RoundedItemMesh;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2fc;

public record CbnRoundedItemState(TextureSetup textureSetup, Matrix3x2fc pose, int x, int y, float u0, float u1, float v0, float v1, int tint, RoundedItemMesh mesh,
                           ScreenRectangle scissorArea, ScreenRectangle bounds) implements GuiElementRenderState {
    @Override public RenderPipeline pipeline() { return RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA; }
    @Override public void buildVertices(VertexConsumer out) {
        // Only the low 8 bits of tint are used: 255 gives 1.0 and 128 about 0.5.
        double opacity = (tint & 255) / 255.0;
        for (int i = 0; i < mesh.vertices(); i++) {
            float px = mesh.x(i), py = mesh.y(i);
            // The UV is linear in the vertex position: px 8 with u0 0.25 and u1 0.5 gives u 0.375.
            out.addVertexWith2DPose(pose, x + px, y + py).setUv(u0 + (u1 - u0) * px / 16, v0 + (v1 - v0) * py / 16)
                .setColor(NativeOpacity.tint(opacity * mesh.coverage(i)));
        }
    }
}
