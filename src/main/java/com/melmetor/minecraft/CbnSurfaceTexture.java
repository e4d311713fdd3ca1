/*
 * Copies browser frames into a DynamicTexture registered under a fixed ID. update allocates a new
 * texture with linear, clamp-to-edge sampling whenever the frame size changes and marks it fresh.
 * It then copies the frame into the texture's pixel bytes and uploads either the whole image or
 * only the changed rectangle. Changed rows go through a reusable direct staging buffer. ready
 * turns true after the first successful copy and false again on release or reallocation.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AsyncBrowser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Keeps a dynamic Minecraft texture synchronised with the browser surface.
 * A new surface size allocates a new texture; frames of the same size reuse it and upload only changed regions.
 */
final class CbnSurfaceTexture implements AutoCloseable {
    private final Identifier id;
    private final String label;
    private DynamicTexture texture;
    private ByteBuffer staging;
    private boolean ready;
    /**
     * True only until the first copy into a newly allocated texture, and passed to copySurface
     * with that copy.
     */
    private boolean fresh;
    private AsyncBrowser.SurfaceFrame frame;

    AsyncBrowser.SurfaceFrame frame(){return frame;}

    CbnSurfaceTexture(Identifier id, String label) {
        this.id = id;
        this.label = label;
    }

    boolean ready() {
        return ready;
    }

    int width() {
        return texture == null ? 0 : texture.getPixels().getWidth();
    }

    int height() {
        return texture == null ? 0 : texture.getPixels().getHeight();
    }

    /**
     * Returns false without changing anything when the browser has no frame size yet or
     * copySurface yields no frame.
     */
    boolean update(AsyncBrowser browser) {
        var size = browser.frameSize();
        if (size == null)
            return false;
        if (texture == null || texture.getPixels() == null
            || texture.getPixels().getWidth() != size.width()
            || texture.getPixels().getHeight() != size.height()) {
            release();
            texture = new DynamicTexture(() -> label, new NativeImage(size.width(), size.height(), false)) {
                {
                    sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
                }
            };
            Minecraft.getInstance().getTextureManager().register(id, texture);
            ready = false;
            fresh = true;
        }
        var pixels = texture.getPixels().getPixelBytes();
        var nextFrame = browser.copySurface(size, pixels, fresh);
        if (nextFrame == null)
            return false;
        var change = nextFrame.changed();
        fresh = false;
        // A change covering the whole surface uploads the full image; otherwise only the changed
        // rectangle is written.
        if (change.covers(size))
            texture.upload();
        else
            uploadRegion(pixels, size, change);
        frame = nextFrame;
        ready = true;
        return true;
    }

    /**
     * Surface rows are 4 bytes per pixel. For a 10×2 region at (5,3) in a 100-wide surface,
     * rowBytes is 40, bytes is 80, the stride is 400, and row 0 is read from offset
     * 3·400+5·4=1220. Absolute puts leave the position at 0, and the limit marks the bytes to
     * write.
     */
    private void uploadRegion(ByteBuffer mirror, com.melmetor.core.ViewSize size, com.melmetor.core.PixelRect region) {
        int rowBytes = region.width() * 4;
        int bytes = rowBytes * region.height();
        int stride = size.width() * 4;
        // The buffer holds at least 1 MiB and is only reallocated when a larger region needs more
        // space.
        if (staging == null || staging.capacity() < bytes)
            staging = ByteBuffer.allocateDirect(Math.max(bytes, 1 << 20));
        staging.clear().limit(bytes);
        for (int y = 0; y < region.height(); y++)
            staging.put(
                y * rowBytes,
                mirror,
                (region.y() + y) * stride + region.x() * 4,
                rowBytes);
        RenderSystem.getDevice()
            .createCommandEncoder()
            .writeToTexture(texture.getTexture(), staging, 0, 0, region.x(), region.y(), region.width(),
                region.height());
    }

    /**
     * Unregisters the texture and clears frame, so the next update allocates afresh and frame()
     * returns null until then.
     */
    private void release() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
        }
        ready = false;
        frame=null;
    }

    @Override
    public void close() {
        release();
        staging = null;
    }
}
