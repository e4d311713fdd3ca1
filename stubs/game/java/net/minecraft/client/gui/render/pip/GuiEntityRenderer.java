// Stand-in for the game's picture-in-picture entity renderer, written from this project's calls.
package net.minecraft.client.gui.render.pip;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;

public class GuiEntityRenderer implements AutoCloseable {
    private GuiEntityRenderState prepared;
    private boolean closed;

    public GuiEntityRenderer(EntityRenderDispatcher dispatcher) { }

    /** Takes the entity state to draw into its picture at the given GUI scale. */
    public void prepare(GuiEntityRenderState state, GuiRenderState renderState, FeatureRenderDispatcher features, int scale) {
        if (closed) throw new IllegalStateException("Renderer closed");
        prepared = state;
    }

    public GuiEntityRenderState prepared() { return prepared; }

    @Override public void close() { closed = true; }
}
