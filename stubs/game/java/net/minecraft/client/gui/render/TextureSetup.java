// Stand-in for the game's texture binding for GUI draws, written from this project's calls.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture, GpuSampler sampler) {
    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) { return new TextureSetup(texture, sampler); }
}
