// Stand-in for the game's render target, written from this project's calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class RenderTarget {
    public int width;
    public int height;
    protected GpuTexture colorTexture;
    protected GpuTextureView colorTextureView;

    public GpuTexture getColorTexture() { return colorTexture; }

    public GpuTextureView getColorTextureView() { return colorTextureView; }

    public void destroyBuffers() {
        if (colorTextureView != null) colorTextureView.close();
        if (colorTexture != null) colorTexture.close();
        colorTextureView = null;
        colorTexture = null;
    }
}
