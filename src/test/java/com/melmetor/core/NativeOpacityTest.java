package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class NativeOpacityTest {
    @Test
    void zeroOpacityIsAZeroTintAndOpacityOutsideZeroToOneIsRefused() {
        // 0.5 (0x80808080) and 1 (the untinted draw) are asserted through the item draw in ViewportJobsTest.
        assertEquals(0, NativeOpacity.tint(0));
        // Values just past either end of 0..1, NaN and infinity are refused, not clamped.
        for (double bad : new double[] {-0.01, 1.01, Double.NaN, Double.POSITIVE_INFINITY})
            assertThrows(IllegalArgumentException.class, () -> NativeOpacity.tint(bad));
    }
}
