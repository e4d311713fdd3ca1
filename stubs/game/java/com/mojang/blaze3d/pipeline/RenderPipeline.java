// Stand-in for the game's render pipeline, written from this project's calls.
package com.mojang.blaze3d.pipeline;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public record RenderPipeline(Identifier location, Identifier vertexShader, Identifier fragmentShader,
                             BindGroupLayout bindGroupLayout, Optional<DepthStencilState> depthStencilState) {
    /** Settings shared by several pipelines; the builder starts from them. */
    public record Snippet(Identifier vertexShader, Identifier fragmentShader, BindGroupLayout bindGroupLayout,
                          Optional<DepthStencilState> depthStencilState) {
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet s : snippets) {
            if (s.vertexShader() != null) builder.vertexShader = s.vertexShader();
            if (s.fragmentShader() != null) builder.fragmentShader = s.fragmentShader();
            if (s.bindGroupLayout() != null) builder.bindGroupLayout = s.bindGroupLayout();
            if (s.depthStencilState() != null) builder.depthStencilState = s.depthStencilState();
        }
        return builder;
    }

    public static final class Builder {
        private Identifier location, vertexShader, fragmentShader;
        private BindGroupLayout bindGroupLayout;
        private Optional<DepthStencilState> depthStencilState;

        public Builder withLocation(Identifier value) { location = value; return this; }
        /** A bare name is a shader of the game's own namespace. */
        public Builder withVertexShader(String value) { vertexShader = Identifier.withDefaultNamespace(value); return this; }
        public Builder withFragmentShader(Identifier value) { fragmentShader = value; return this; }
        public Builder withBindGroupLayout(BindGroupLayout value) { bindGroupLayout = value; return this; }
        public Builder withDepthStencilState(Optional<DepthStencilState> value) { depthStencilState = value; return this; }
        public Snippet buildSnippet() { return new Snippet(vertexShader, fragmentShader, bindGroupLayout, depthStencilState); }
        /**
         * A null location or shader stays null in the built pipeline in this stub, where the
         * game's builder throws IllegalStateException when the location or a shader is missing.
         */
        public RenderPipeline build() {
            return new RenderPipeline(location, vertexShader, fragmentShader, bindGroupLayout,
                    depthStencilState == null ? Optional.empty() : depthStencilState);
        }
    }
}
