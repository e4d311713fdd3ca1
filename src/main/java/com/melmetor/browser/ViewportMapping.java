/*
 * Describes a rectangle of a browser frame, measured as frame pixels divided by device scale,
 * together with the output rectangle it is drawn into, and projects native placements from the
 * first space into the second. The constructor rejects non-finite or out-of-range values, empty
 * rectangles and scale factors over 4096. full maps the whole frame onto an output layout. project
 * clips a placement to both the source rectangle and its own scissor before scaling.
 */
package com.melmetor.browser;

import com.melmetor.core.SurfaceLayout;

import java.util.Objects;

/**
 * Exact texel-to-fixed-pixel mapping.
 */
public record ViewportMapping(double sourceX, double sourceY, double sourceWidth,
                              double sourceHeight, double x, double y, double width, double height) {
  public ViewportMapping {
    for (double value : new double[] {sourceX, sourceY, sourceWidth, sourceHeight, x, y, width, height}) {
      if (!Double.isFinite(value) || Math.abs(value) > 1_000_000.0) {
        throw new IllegalArgumentException("Invalid viewport mapping");
      }
    }
    if (sourceWidth <= 0 || sourceHeight <= 0 || width <= 0 || height <= 0) {
      throw new IllegalArgumentException("Empty viewport mapping");
    }
    // These ratios are the output-per-source scales that project uses; for example, 4096 output
    // units for 1 source unit is the largest allowed.
    if (width / sourceWidth > 4096 || height / sourceHeight > 4096) {
      throw new IllegalArgumentException("Excessive viewport magnification");
    }
  }

  public static ViewportMapping full(AsyncBrowser.SurfaceFrame frame, SurfaceLayout output) {
    Objects.requireNonNull(frame); Objects.requireNonNull(output);
    // The source size is the frame size over its device scale, so a 1920×1080 frame at scale 2
    // gives a 960×540 source.
    return new ViewportMapping(0, 0, frame.size().width() / frame.deviceScale(),
        frame.size().height() / frame.deviceScale(), output.left(), output.top(),
        output.displayWidth(), output.displayHeight());
  }

  public boolean within(AsyncBrowser.SurfaceFrame frame) {
    return sourceX >= 0 && sourceY >= 0
        && sourceX + sourceWidth <= frame.size().width() / frame.deviceScale()
        && sourceY + sourceHeight <= frame.size().height() / frame.deviceScale();
  }

  public record Projected(double x, double y, double width, double height,
                          int clipLeft, int clipTop, int clipRight, int clipBottom) {}

  /** Project a scissored native placement into output coordinates; null when nothing stays visible. */
  public Projected project(NativeViewports.Placement placement) {
    Objects.requireNonNull(placement);
    double left = Math.max(sourceX, placement.clipX());
    double top = Math.max(sourceY, placement.clipY());
    double right = Math.min(sourceX + sourceWidth, placement.clipX() + placement.clipWidth());
    double bottom = Math.min(sourceY + sourceHeight, placement.clipY() + placement.clipHeight());
    if (right <= left || bottom <= top) return null;
    double sx = width / sourceWidth, sy = height / sourceHeight;
    // Clip edges round inward, with ceil for left and top and floor for right and bottom, so the
    // integer scissor never extends past the visible area. Example: source 0..100 drawn at x 10
    // with width 200 gives a scale of 2, so a clip from 25 to 75 becomes 60 to 160.
    int clipLeft = (int) Math.ceil(x + (left - sourceX) * sx);
    int clipTop = (int) Math.ceil(y + (top - sourceY) * sy);
    int clipRight = (int) Math.floor(x + (right - sourceX) * sx);
    int clipBottom = (int) Math.floor(y + (bottom - sourceY) * sy);
    if (clipRight <= clipLeft || clipBottom <= clipTop) return null;
    // The placement rectangle itself is scaled whole rather than clipped; the clip fields carry
    // the visible part.
    return new Projected(x + (placement.x() - sourceX) * sx,
        y + (placement.y() - sourceY) * sy, placement.width() * sx,
        placement.height() * sy, clipLeft, clipTop, clipRight, clipBottom);
  }
}
