package com.melmetor.core;

/** A rectangle of surface pixels, such as the region a paint changed. */
public record PixelRect(int x, int y, int width, int height) {
    public PixelRect {
        if (x < 0 || y < 0 || width < 1 || height < 1) throw new IllegalArgumentException("Invalid pixel rectangle");
    }

    public static PixelRect of(ViewSize size) {
        return new PixelRect(0, 0, size.width(), size.height());
    }

    /**
     * Decodes the native read result: 0 means nothing changed and gives null; otherwise x, y, width
     * and height are unsigned 16-bit values in bits 0-15, 16-31, 32-47 and 48-63.
     */
    public static PixelRect unpack(long packed) {
        // A nonzero value whose width or height field is 0 throws in the constructor.
        if (packed == 0) return null;
        // For example, 0x0004000300020001 gives x 1, y 2, width 3 and height 4. The top field
        // needs no mask after >>> 48.
        return new PixelRect((int) (packed & 0xffff), (int) (packed >>> 16 & 0xffff),
                (int) (packed >>> 32 & 0xffff), (int) (packed >>> 48));
    }

    public int bottom() {
        return y + height;
    }

    public boolean covers(ViewSize size) {
        // Uses at least rather than equal, so a rectangle larger than the view still covers it.
        return x == 0 && y == 0 && width >= size.width() && height >= size.height();
    }

    /** The smallest rectangle holding both; a null other leaves this one. */
    public PixelRect union(PixelRect other) {
        if (other == null) return this;
        int left = Math.min(x, other.x), top = Math.min(y, other.y);
        // For example, (0,0,2,2) joined with (3,1,1,1) gives (0,0,4,2).
        return new PixelRect(left, top, Math.max(x + width, other.x + other.width) - left,
                Math.max(bottom(), other.bottom()) - top);
    }

    /** The part inside the view; a rectangle wholly outside it (after a resize) gives the whole view. */
    public PixelRect clamp(ViewSize size) {
        int right = Math.min(x + width, size.width()), end = Math.min(bottom(), size.height());
        // An empty overlap is replaced by the whole view, so everything is repainted rather than
        // nothing.
        if (x >= right || y >= end) return of(size);
        return new PixelRect(x, y, right - x, end - y);
    }
}
