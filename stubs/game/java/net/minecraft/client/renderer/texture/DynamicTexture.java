// Stand-in for the game's CPU-backed texture, written from this project's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.opengl.GlTextureView;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.function.Supplier;

/** A texture of the image's size; upload() copies the image's pixels into it. */
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        GlTexture gpu = new GlTexture(0, label.get(), com.mojang.blaze3d.GpuFormat.RGBA8_UNORM, pixels.getWidth(),
                pixels.getHeight(), 1, 1, 0, null);
        texture = gpu;
        textureView = new GlTextureView(gpu, 0, 1, null);
        // Nothing is uploaded until upload() is called; the game's constructor uploads at once.
        sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
    }

    public NativeImage getPixels() { return pixels; }

    public void upload() { texture.pixels().put(0, pixels.getPixelBytes(), 0, pixels.getWidth() * pixels.getHeight() * 4); }

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
