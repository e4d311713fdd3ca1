// Stand-in for the game's window, written from this project's calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;

import org.lwjgl.glfw.GLFW;

/**
 * A real GLFW window on GLFW's null platform, so GLFW calls on its handle run without a display;
 * its frame is the image the GUI draws into.
 */
public final class Window implements AutoCloseable {
    private final long handle;
    private int width;
    private int height;
    private int guiScale = 1;
    private BufferedImage frame;

    public Window(int width, int height, String title) {
        GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(width, height, title, 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW window could not be created");
        this.width = width;
        this.height = height;
        GLFW.glfwSetFramebufferSizeCallback(handle, (window, w, h) -> { this.width = w; this.height = h; });
    }

    public long handle() { return handle; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getGuiScale() { return guiScale; }

    public void setGuiScale(int scale) { guiScale = scale; }

    /** Width and height in GUI units, rounded up. */
    public int getGuiScaledWidth() { return (width + guiScale - 1) / guiScale; }

    public int getGuiScaledHeight() { return (height + guiScale - 1) / guiScale; }

    public void setWindowed(int width, int height) {
        GLFW.glfwRestoreWindow(handle);
        GLFW.glfwSetWindowSize(handle, width, height);
    }

    /** The window's pixels, ARGB premultiplied; a new size gives a new, empty frame. */
    public BufferedImage frame() {
        if (frame == null || frame.getWidth() != Math.max(1, width) || frame.getHeight() != Math.max(1, height))
            frame = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB_PRE);
        return frame;
    }

    @Override public void close() { GLFW.glfwDestroyWindow(handle); }
}
