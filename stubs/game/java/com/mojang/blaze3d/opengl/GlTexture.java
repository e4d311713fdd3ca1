// Stand-in for the game's OpenGL texture, written from this project's calls.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTexture;

/** A texture known by its GL name; the stand-in keeps its pixels in memory, not in GL. */
public class GlTexture extends GpuTexture {
    private final int glId;
    private int views;

    public GlTexture(int usage, String label, GpuFormat format, int width, int height, int depthOrLayers,
                     int mipLevels, int glId, Object access) {
        super(label, format, width, height);
        this.glId = glId;
    }

    public int glId() { return glId; }

    public void addViews() { views++; }

    /**
     * Only counts views here; the game's texture frees its GL name once it is closed and its last
     * view closes.
     */
    public void removeViews() { views--; }
}
