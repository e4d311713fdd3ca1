// Stand-in for the game's GUI blit state, written from this project's calls.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2fc;

public record BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2fc pose, int x0, int y0,
                              int x1, int y1, float u0, float u1, float v0, float v1, int color,
                              ScreenRectangle scissorArea, ScreenRectangle bounds) {
}
