// Stand-in for the game's OpenGL texture view, written from this project's calls.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.textures.GpuTextureView;

/** Counts itself on its texture while open, as the project's borrowed textures expect. */
public class GlTextureView extends GpuTextureView {
    /**
     * The mip range and access are ignored here, unlike the game's view, which keeps them.
     */
    public GlTextureView(GlTexture texture, int baseMipLevel, int mipLevels, Object access) {
        super(texture);
        texture.addViews();
    }

    @Override public GlTexture texture() { return (GlTexture) super.texture(); }

    @Override public void close() {
        if (!isClosed()) texture().removeViews();
        super.close();
    }
}
