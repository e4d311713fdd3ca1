package com.melmetor.core;

/** Opacity as the premultiplied white tint that native item draws multiply by. */
public final class NativeOpacity {
    private NativeOpacity() {}

    /** 1 gives 0xffffffff (-1, the untouched tint) and 0 gives 0; 0.5 gives 0x80808080. */
    public static int tint(double opacity) {
        // The negated form also refuses NaN, because every comparison with NaN is false.
        if (!(opacity >= 0 && opacity <= 1)) throw new IllegalArgumentException("Opacity outside 0..1");
        // For 0.5: 127.5 rounds to 128, which is 0x80, and times 0x01010101 gives 0x80808080.
        return (int) Math.round(opacity * 255) * 0x01010101;
    }
}
