/*
 * Places a browser view designed at 1240x830 onto the framebuffer and converts pointer positions
 * into view coordinates. fit scales the design to fit, centres it and never rasterises below 1x.
 * fullscreen covers the whole framebuffer and shrinks the raster to stay within ViewSize's limits.
 */
package com.melmetor.core;

/** Maps a browser surface onto the framebuffer, either fitted and centred or fullscreen. */
public record SurfaceLayout(ViewSize size, double deviceScale, int left, int top, int displayWidth, int displayHeight) {
  public static SurfaceLayout fullscreen(int framebufferWidth, int framebufferHeight) {
    int w = Math.max(1, framebufferWidth);
    int h = Math.max(1, framebufferHeight);
    // Shrinks the raster so the longer side is at most 4096 and the area at most 8,388,608 pixels;
    // 5120x2880 gives ratio ≈0.754 and a 3861x2172 view.
    double ratio = Math.min(1.0, Math.min(4096.0 / Math.max(w, h), Math.sqrt(8_388_608.0 / ((double) w * h))));
    return new SurfaceLayout(new ViewSize(Math.max(1, (int) (w * ratio)), Math.max(1, (int) (h * ratio))), 1, 0, 0, w, h);
  }

  public static SurfaceLayout fullscreenInterface(int framebufferWidth, int framebufferHeight) {
    SurfaceLayout full = fullscreen(framebufferWidth, framebufferHeight);
    // Density is how many times the view exceeds 1240x830 on its tighter axis, never below 1.
    double density = Math.max(1, Math.min(full.size.width() / 1240.0, full.size.height() / 830.0));
    return new SurfaceLayout(full.size, density, 0, 0, full.displayWidth, full.displayHeight);
  }

  public int viewportCssX(double logicalX, double minecraftScale) {
    // Maps the pointer into raster pixels, then divides by the device scale to get CSS pixels.
    return (int)Math.floor((logicalX * minecraftScale - left) * size.width() / displayWidth / deviceScale);
  }
  public int viewportCssY(double logicalY, double minecraftScale) {
    return (int)Math.floor((logicalY * minecraftScale - top) * size.height() / displayHeight / deviceScale);
  }

  public static SurfaceLayout fit(int framebufferWidth, int framebufferHeight, double requestedScale) {
    int w = Math.max(1, framebufferWidth);
    int h = Math.max(1, framebufferHeight);
    double requested = Double.isFinite(requestedScale) ? Math.max(0.1, Math.min(8.0, requestedScale)) : 1.0;
    // On 1920x1080 with a requested scale of 2, the height limits scale to 1080/830 ≈ 1.301, so
    // the display is 1613 wide and left is (1920 - 1613) / 2 = 153.
    double scale = Math.min(requested, Math.min(w / 1240.0, h / 830.0));
    // Caps the scale at ≈2.855 so the raster respects the 4096 side and pixel-count limits.
    scale = Math.min(scale, Math.min(4096.0 / 1240.0, Math.sqrt(8_388_608.0 / (1240.0 * 830.0))));
    int dw = Math.max(1, (int)Math.floor(1240.0 * scale));
    int dh = Math.max(1, (int)Math.floor(830.0 * scale));
    // Below 1x the view still rasterises at 1240x830 and is only displayed smaller.
    double rasterScale = Math.max(1.0, scale);
    ViewSize size = new ViewSize(
        Math.max(1240, (int)Math.floor(1240.0 * rasterScale)),
        Math.max(830, (int)Math.floor(830.0 * rasterScale)));
    return new SurfaceLayout(size, rasterScale, (w - dw) / 2, (h - dh) / 2, dw, dh);
  }

  public int pointerX(double logicalX, double minecraftScale) {
    return (int)Math.floor(logicalX * minecraftScale - left);
  }
  public int pointerY(double logicalY, double minecraftScale) {
    return (int)Math.floor(logicalY * minecraftScale - top);
  }
  public int cssX(double logicalX, double minecraftScale) {
    // Converts to design CSS pixels, where 0..displayWidth maps to 0..1240.
    return (int)Math.floor((logicalX * minecraftScale - left) * 1240.0 / displayWidth);
  }
  public int cssY(double logicalY, double minecraftScale) {
    return (int)Math.floor((logicalY * minecraftScale - top) * 830.0 / displayHeight);
  }
}
