// Stand-in for the game's picture-in-picture entity renderer, written from this project's calls.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Submits the entity of its picture through the entity renderers; the stand-in has no models to draw. */
public class GuiEntityRenderer implements AutoCloseable {
    private final EntityRenderDispatcher dispatcher;
    private GuiEntityRenderState prepared;
    private boolean closed;

    public GuiEntityRenderer(EntityRenderDispatcher dispatcher) { this.dispatcher = dispatcher; }

    /** Takes the entity state to draw into its picture at the given GUI scale. */
    public void prepare(GuiEntityRenderState state, GuiRenderState renderState, FeatureRenderDispatcher features, int scale) {
        if (closed) throw new IllegalStateException("Renderer closed");
        prepared = state;
        PoseStack pose = new PoseStack();
        pose.translate(state.translation().x(), state.translation().y(), state.translation().z());
        dispatcher.submit(state.renderState(), new CameraRenderState(), 0, 0, 0, pose, new SubmitNodeCollector() {
            // Models are dropped here, so nothing is drawn; the game renders them into the
            // picture's texture.
            @Override public <S> void submitModel(Model<? super S> model, S modelState, PoseStack at, RenderType type, int light,
                                                  int overlay, int color, TextureAtlasSprite sprite, int outlineColor,
                                                  ModelFeatureRenderer.CrumblingOverlay crumbling) {
            }
        });
    }

    public GuiEntityRenderState prepared() { return prepared; }

    @Override public void close() { closed = true; }
}
