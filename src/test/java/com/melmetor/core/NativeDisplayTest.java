package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class NativeDisplayTest {
    @Test
    void blockStateTextRoundTrip() {
        var state = NativeDisplay.parseBlockState("facing=north,half=top,level_2=15");
        assertEquals(List.of("facing", "half", "level_2"), List.copyOf(state.keySet()));
        assertEquals("top", state.get("half"));
        assertEquals("facing=north,half=top,level_2=15", NativeDisplay.stateText(state));
        assertEquals(Map.of(), NativeDisplay.parseBlockState(""));
        assertEquals("", NativeDisplay.stateText(Map.of()));
    }

    @Test
    void malformedBlockStateThrows() {
        for (String bad : List.of("facing", "=north", "facing=", "a=b,", ",a=b", "a=b,,c=d", "a=b,a=c",
                "Facing=north", "a=b=c", "a=b;c=d", " a=b"))
            assertThrows(IllegalArgumentException.class, () -> NativeDisplay.parseBlockState(bad), bad);
    }

    @Test
    void previewNbtText() {
        PreviewOptions.validateNbtText("");
        PreviewOptions.validateNbtText("  ");
        PreviewOptions.validateNbtText("x".repeat(32 * 1024));
        assertThrows(NullPointerException.class, () -> PreviewOptions.validateNbtText(null));
        assertThrows(IllegalArgumentException.class, () -> PreviewOptions.validateNbtText("x".repeat(32 * 1024 + 1)));
        assertThrows(IllegalArgumentException.class,
                () -> new PreviewOptions("{".repeat(40_000), "auto", "standing", "all", "body", "", 0));
    }
}
