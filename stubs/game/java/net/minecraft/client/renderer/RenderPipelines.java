// Stand-in for the game's built-in render pipelines, written from this project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET =
            RenderPipeline.builder().withDepthStencilState(Optional.empty()).buildSnippet();
    public static final RenderPipeline GUI_TEXTURED = gui("gui_textured");
    /** For textures whose colour is already multiplied by alpha, as browser surfaces are. */
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = gui("gui_textured_premultiplied_alpha");

    private RenderPipelines() {
    }

    /**
     * These differ only by location; the game's also set blending.
     */
    private static RenderPipeline gui(String name) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withVertexShader("core/position_tex_color")
                .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color")).build();
    }
}
