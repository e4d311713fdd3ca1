package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NativeOpacityTest {
    @Test
    void opacityTintBounds() {
        assertEquals(-1, NativeOpacity.tint(1));
        assertEquals(0, NativeOpacity.tint(0));
        assertEquals(0x80808080, NativeOpacity.tint(0.5));
        for (double bad : new double[] {-0.01, 1.01, Double.NaN, Double.POSITIVE_INFINITY})
            assertThrows(IllegalArgumentException.class, () -> NativeOpacity.tint(bad));
    }
}
