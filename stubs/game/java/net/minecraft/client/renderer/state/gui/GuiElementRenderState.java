// Stand-in for the game's GUI element state, written from this project's calls.
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface GuiElementRenderState {
    RenderPipeline pipeline();

    void buildVertices(VertexConsumer consumer);
}
