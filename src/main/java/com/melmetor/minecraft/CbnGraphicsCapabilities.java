/*
 * Builds a fixed-key capabilities map on the render thread: the device backend name, whether a
 * device exists, and three features reported false.
 */
package com.melmetor.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

public final class CbnGraphicsCapabilities {
    private CbnGraphicsCapabilities() {}

    public static Map<String, Object> snapshot() {
        if (!RenderSystem.isOnRenderThread())
            throw new IllegalStateException("Graphics capabilities belong to render thread");
        // A null device yields backend "unavailable" and nativeMaterialPrototype false, instead of
        // throwing.
        GpuDevice device = RenderSystem.tryGetDevice();
        return Map.of(
                "backend", device == null ? "unavailable" : device.getDeviceInfo().backendName(),
                "nativeMaterialPrototype", device != null,
                "browserAcceleration", false,
                "rawTextureImport", false,
                "arbitraryShaders", false
        );
    }
}
