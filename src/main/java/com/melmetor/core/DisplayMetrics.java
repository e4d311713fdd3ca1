/*
 * Validates a host snapshot of framebuffer size, scales and two surface layouts, then turns it
 * into a binding patch under the cbn.display namespace. The compact constructor rejects
 * out-of-range values, so any built record can be published. patch takes backing size and density
 * from the raster layout and placement from the output layout.
 */
package com.melmetor.core;

import java.util.Map;
import java.util.Objects;

/** Host-owned metrics snapshot for the public display namespace. */
public record DisplayMetrics(int framebufferWidth, int framebufferHeight,
                             double minecraftScale, double interfaceScale,
                             SurfaceLayout raster, SurfaceLayout output,
                             boolean dragging) {
    public DisplayMetrics {
        // Each framebuffer edge must lie in 1..131,072.
        if (framebufferWidth < 1 || framebufferHeight < 1 || framebufferWidth > 131_072 || framebufferHeight > 131_072) {
            throw new IllegalArgumentException("Invalid framebuffer dimensions");
        }
        // minecraftScale must be finite in (0, 1024]; interfaceScale must be finite in [0.1, 8].
        if (!Double.isFinite(minecraftScale) || minecraftScale <= 0
            || minecraftScale > 1024 || !Double.isFinite(interfaceScale)
            || interfaceScale < 0.1 || interfaceScale > 8) {
            throw new IllegalArgumentException("Invalid display scale");
        }
        validate(Objects.requireNonNull(raster));
        validate(Objects.requireNonNull(output));
    }

    private static void validate(SurfaceLayout layout) {
        Objects.requireNonNull(layout.size());
        if (!Double.isFinite(layout.deviceScale()) || layout.deviceScale() < 0.1
            || layout.deviceScale() > 1024 || layout.displayWidth() < 1 || layout.displayHeight() < 1
            || layout.displayWidth() > 131_072 || layout.displayHeight() > 131_072
            || Math.abs((long)layout.left()) > 131_072 || Math.abs((long)layout.top()) > 131_072) {
            throw new IllegalArgumentException("Invalid surface layout");
        }
    }

    /**
     * Map.ofEntries is needed because Map.of takes at most ten pairs and this namespace has
     * fourteen. cssWidth and cssHeight divide backing size by density: a 2560x1440 raster at
     * deviceScale 2.0 gives 1280x720. validate requires deviceScale of at least 0.1, so the
     * divisor is never zero.
     */
    public BindingPatch patch() {
        return new BindingPatch(Map.of("cbn.display", Map.ofEntries(
            Map.entry("framebufferWidth", framebufferWidth),
            Map.entry("framebufferHeight", framebufferHeight),
            Map.entry("minecraftScale", minecraftScale),
            Map.entry("interfaceScale", interfaceScale),
            Map.entry("backingWidth", raster.size().width()),
            Map.entry("backingHeight", raster.size().height()),
            Map.entry("density", raster.deviceScale()),
            Map.entry("cssWidth", raster.size().width() / raster.deviceScale()),
            Map.entry("cssHeight", raster.size().height() / raster.deviceScale()),
            Map.entry("outputLeft", output.left()),
            Map.entry("outputTop", output.top()),
            Map.entry("outputWidth", output.displayWidth()),
            Map.entry("outputHeight", output.displayHeight()),
            Map.entry("dragging", dragging)
        )));
    }
}
