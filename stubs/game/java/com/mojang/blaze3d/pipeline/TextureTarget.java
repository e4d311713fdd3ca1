// Stand-in for the game's offscreen texture target, written from this project's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.opengl.GlTextureView;

public class TextureTarget extends RenderTarget {
    /**
     * No depth texture is made even when useDepth is true, unlike the game's target.
     */
    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        this.width = width;
        this.height = height;
        GlTexture color = new GlTexture(0, label, format, width, height, 1, 1, 0, null);
        colorTexture = color;
        colorTextureView = new GlTextureView(color, 0, 1, null);
    }
}
