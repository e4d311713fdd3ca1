/*
 * Checks two input validators by example: block-state strings that NativeDisplay.parseBlockState
 * must refuse, and the length limit PreviewOptions puts on NBT text, both directly and through its
 * constructor.
 */
package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class NativeDisplayTest {
    @Test
    void malformedBlockStateThrows() {
        // Each string breaks the key=value,key=value form differently: a missing key or value, a
        // stray or doubled comma, a repeated or upper-case key, a second '=', another separator or
        // a leading space.
        for (String bad : List.of("facing", "=north", "facing=", "a=b,", ",a=b", "a=b,,c=d", "a=b,a=c",
                "Facing=north", "a=b=c", "a=b;c=d", " a=b"))
            assertThrows(IllegalArgumentException.class, () -> NativeDisplay.parseBlockState(bad), bad);
    }

    @Test
    void previewNbtText() {
        PreviewOptions.validateNbtText("");
        PreviewOptions.validateNbtText("  ");
        // Blank text passes, and 32 * 1024 = 32768 characters is accepted while one more is
        // refused.
        PreviewOptions.validateNbtText("x".repeat(32 * 1024));
        assertThrows(NullPointerException.class, () -> PreviewOptions.validateNbtText(null));
        assertThrows(IllegalArgumentException.class, () -> PreviewOptions.validateNbtText("x".repeat(32 * 1024 + 1)));
        assertThrows(IllegalArgumentException.class,
                () -> new PreviewOptions("{".repeat(40_000), "auto", "standing", "all", "body", "", 0));
    }
}
