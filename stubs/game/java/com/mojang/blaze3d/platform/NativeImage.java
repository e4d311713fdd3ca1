// Stand-in for the game's native image, written from this project's calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** RGBA pixels, four bytes a pixel, rows top to bottom. */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private ByteBuffer pixels;

    /**
     * The clear flag is ignored, but allocateDirect zeroes the buffer anyway, so every image
     * starts cleared as the game's does with clear set.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        pixels = ByteBuffer.allocateDirect(width * height * 4);
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++)
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y), i = (y * image.width + x) * 4;
                image.pixels.put(i, (byte) (argb >> 16)).put(i + 1, (byte) (argb >> 8)).put(i + 2, (byte) argb)
                        .put(i + 3, (byte) (argb >>> 24));
            }
        return image;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        int i = (y * width + x) * 4;
        return (pixels.get(i + 3) & 255) << 24 | (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8
                | pixels.get(i + 2) & 255;
    }

    public ByteBuffer getPixelBytes() { return pixels; }

    @Override public void close() { pixels = null; }
}
