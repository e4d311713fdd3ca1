// Stand-in for the game's GPU command encoder, written from this project's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.function.Supplier;

public interface CommandEncoder {
    /** The clear colour, when present, is ARGB. */
    RenderPass createRenderPass(Supplier<String> label, GpuTextureView target, Optional<Integer> clearColor);

    /** Copies tightly packed RGBA rows into the texture at (x, y). */
    void writeToTexture(GpuTexture texture, ByteBuffer source, int mipLevel, int layer, int x, int y, int width,
                        int height);
}
