// Stand-in for the game's GPU texture view, written from this project's calls.
package com.mojang.blaze3d.textures;

public abstract class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    protected GpuTextureView(GpuTexture texture) { this.texture = texture; }

    public GpuTexture texture() { return texture; }

    public boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }
}
