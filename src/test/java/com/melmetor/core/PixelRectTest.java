/*
 * Tests PixelRect against a 200x100 view: unpacking its packed 64-bit form, union, clamping into
 * the view and covering it.
 */
package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PixelRectTest {
    static final ViewSize VIEW = new ViewSize(200, 100);

    @Test
    void unpackReadsTheNativeLayout() {
        assertNull(PixelRect.unpack(0));
        // The four unsigned 16-bit fields run low to high as x, y, width, height, at bit offsets
        // 0, 16, 32 and 48.
        assertEquals(new PixelRect(3, 4, 5, 6), PixelRect.unpack(3L | 4L << 16 | 5L << 32 | 6L << 48));
        // Each field is unsigned: the top bit of height is not a sign.
        assertEquals(new PixelRect(65535, 0, 1, 40000), PixelRect.unpack(0xffffL | 1L << 32 | 40000L << 48));
        // 7 unpacks to x 7 with zero width and height, which is refused rather than read as no
        // rectangle.
        assertThrows(IllegalArgumentException.class, () -> PixelRect.unpack(7));
    }

    @Test
    void unionAndClamp() {
        var a = new PixelRect(10, 20, 30, 5);
        assertSame(a, a.union(null));
        var both = a.union(new PixelRect(0, 50, 5, 10));
        // Union runs from the smaller left 0 and top 20 to the larger right 40 and bottom 60, so
        // 40 by 40.
        assertEquals(new PixelRect(0, 20, 40, 40), both);
        assertEquals(60, both.bottom());
        assertEquals(a, a.clamp(VIEW));
        // Width shrinks to 200 - 150 = 50 and height to 100 - 90 = 10.
        assertEquals(new PixelRect(150, 90, 50, 10), new PixelRect(150, 90, 100, 100).clamp(VIEW));
        // A region left wholly outside after a shrink asks for the whole view.
        assertEquals(PixelRect.of(VIEW), new PixelRect(300, 0, 10, 10).clamp(VIEW));
        assertTrue(PixelRect.of(VIEW).covers(VIEW));
        // Any rectangle holding the whole view covers it; starting one column in or ending one row
        // short does not.
        assertTrue(new PixelRect(0, 0, 400, 100).covers(VIEW));
        assertFalse(new PixelRect(1, 0, 400, 100).covers(VIEW));
        assertFalse(new PixelRect(0, 0, 200, 99).covers(VIEW));
    }
}
