// Stand-in for the game's GUI renderer, written from this project's calls.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.opengl.GlTextureView;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/**
 * Draws a frame's GUI render state after the GUI has been extracted into it: pictures in pictures are prepared,
 * each item is blitted from its slot of the item atlas, and blits and glyphs queued meanwhile are drawn. The
 * stand-in has no item models, so each is noted in the frame's drawn calls under its atlas slot's label.
 */
public class GuiRenderer {
    private final GuiRenderState renderState;
    private final FeatureRenderDispatcher featureRenderDispatcher;
    private GuiGraphicsExtractor frame;

    public GuiRenderer(GuiRenderState renderState, FeatureRenderDispatcher featureRenderDispatcher) {
        this.renderState = renderState;
        this.featureRenderDispatcher = featureRenderDispatcher;
    }

    public void render(GuiGraphicsExtractor frame) {
        this.frame = frame;
        int scale = Minecraft.getInstance().getWindow().getGuiScale();
        List<Object> submitted = renderState.submitted;
        // What is queued while drawing is drawn in the same pass.
        for (int i = 0; i < submitted.size(); i++) {
            switch (submitted.get(i)) {
                case PictureInPictureRenderState picture -> preparePictureInPictureState(picture, scale, true);
                case GuiItemRenderState item -> submitBlitFromItemAtlas(item, slot(item));
                case BlitRenderState blit -> frame.note(label(blit.textureSetup()), blit.pose(), blit.x0(), blit.y0(),
                        blit.x1(), blit.y1(), " tint " + Integer.toHexString(blit.color()));
                case GuiElementRenderState glyph -> glyph(glyph);
                default -> { }
            }
        }
    }

    /** The stand-in's pictures in pictures are drawn where they were extracted. */
    private boolean preparePictureInPictureState(PictureInPictureRenderState state, int scale, boolean firstPass) {
        return true;
    }

    private void submitBlitFromItemAtlas(GuiItemRenderState item, GuiItemAtlas.SlotView slot) {
        // Only noted under the slot's label; the u/v bounds go unused, while the game blits that
        // atlas region.
        frame.note(slot.textureView().texture().getLabel(), item.pose(), item.x(), item.y(), item.x() + 16, item.y() + 16, "");
    }

    /** A glyph is noted over the box of its vertices, with the strongest colour they carry. */
    private void glyph(GuiElementRenderState glyph) {
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        long[] color = {0};
        glyph.buildVertices(new VertexConsumer() {
            @Override public VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
                Vector2f at = pose.transformPosition(x, y, new Vector2f());
                box[0] = Math.min(box[0], at.x);
                box[1] = Math.min(box[1], at.y);
                box[2] = Math.max(box[2], at.x);
                box[3] = Math.max(box[3], at.y);
                return this;
            }

            @Override public VertexConsumer setUv(float u, float v) { return this; }

            @Override public VertexConsumer setColor(int argb) {
                color[0] = Math.max(color[0], argb & 0xffffffffL);
                return this;
            }
        });
        frame.note(label(glyph.textureSetup()), new Matrix3x2f(), Math.round(box[0]), Math.round(box[1]),
                Math.round(box[2]), Math.round(box[3]), " tint " + Long.toHexString(color[0]) + " mesh");
    }

    private static String label(TextureSetup setup) { return setup.texture().texture().getLabel(); }

    /** The item's picture in the atlas; its label is the item's name. */
    private static GuiItemAtlas.SlotView slot(GuiItemRenderState item) {
        GpuTextureView view = new GlTextureView(new GlTexture(0, item.name(), GpuFormat.RGBA8_UNORM, 16, 16, 1, 1, 0, null), 0, 1, null);
        return new GuiItemAtlas.SlotView() {
            @Override public GpuTextureView textureView() { return view; }

            @Override public float u0() { return 0; }

            @Override public float u1() { return 1; }

            @Override public float v0() { return 0; }

            @Override public float v1() { return 1; }
        };
    }
}
