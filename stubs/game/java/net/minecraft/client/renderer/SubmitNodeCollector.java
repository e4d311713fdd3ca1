// Stand-in for the game's render submission collector, written from this project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Declares only submitModel; the game's collector has many more submit methods.
 */
public interface SubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack pose, RenderType type, int light, int overlay,
                         int color, TextureAtlasSprite sprite, int outlineColor,
                         ModelFeatureRenderer.CrumblingOverlay crumbling);
}
