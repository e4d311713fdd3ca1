// Stand-in for the game's render system, written from this project's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.opengl.GlDevice;

public final class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms UNIFORMS = new DynamicUniforms();
    private static volatile Thread renderThread;
    private static volatile GpuDevice device;

    private RenderSystem() {
    }

    /** Makes the calling thread the render thread and opens the device. */
    public static void initRenderer() {
        renderThread = Thread.currentThread();
        device = new GlDevice();
    }

    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static GpuDevice getDevice() {
        if (device == null) throw new IllegalStateException("Can't get GPU device before it was initialized");
        return device;
    }

    public static GpuDevice tryGetDevice() { return device; }

    public static DynamicUniforms getDynamicUniforms() { return UNIFORMS; }

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    /** The stand-in game has no global uniforms (projection, fog, globals) to bind. */
    public static void bindDefaultUniforms(RenderPass pass) {
    }
}
