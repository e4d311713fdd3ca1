// Stand-in for the game's GPU texture, written from this project's calls.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

import java.nio.ByteBuffer;

/** The stand-in keeps a texture's RGBA pixels in memory, allocated on first use. */
public abstract class GpuTexture implements AutoCloseable {
    private final String label;
    private final GpuFormat format;
    private final int width;
    private final int height;
    private ByteBuffer pixels;
    private boolean closed;

    protected GpuTexture(String label, GpuFormat format, int width, int height) {
        this.label = label;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public String getLabel() { return label; }

    public GpuFormat getFormat() { return format; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public ByteBuffer pixels() {
        if (closed) throw new IllegalStateException("Texture " + label + " is closed");
        if (pixels == null) pixels = ByteBuffer.allocateDirect(width * height * 4);
        return pixels;
    }

    public boolean isClosed() { return closed; }

    @Override public void close() {
        closed = true;
        pixels = null;
    }
}
