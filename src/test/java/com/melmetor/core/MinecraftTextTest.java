package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class MinecraftTextTest {
    static final MinecraftText.Style PLAIN = new MinecraftText.Style(null, false, false, false, false, false);
    static final MinecraftText.Style RED = new MinecraftText.Style(0xff5555, false, false, false, false, false);
    static final MinecraftText.Style RED_BOLD = new MinecraftText.Style(0xff5555, true, false, false, false, false);

    @Test
    void replacementsRewriteStyledTextLongestKeyFirst() {
        var text = MinecraftText.legacy("HP §c<3 hearts§l<3<", PLAIN, false);
        var replaced = new TextReplacements(Map.of("<3", "\u2665", "<", "&lt;", "hearts", "hearts")).apply(text);
        assertEquals(List.of(new MinecraftText.Run("HP ", PLAIN), new MinecraftText.Run("\u2665 hearts", RED),
                new MinecraftText.Run("\u2665&lt;", RED_BOLD)), replaced.runs());
        assertEquals("HP <3 hearts<3<", text.plainText());
        var unchanged = MinecraftText.legacy("only hearts", PLAIN, false);
        assertSame(unchanged, new TextReplacements(Map.of("hearts", "hearts")).apply(unchanged));
        var grow = new TextReplacements(Map.of("x", "y".repeat(256)));
        assertThrows(IllegalArgumentException.class, () -> grow.apply(MinecraftText.legacy("x".repeat(33), PLAIN, false)));
        for (var bad : List.of(Map.of("", "v"), Map.of("k\u0007", "v"), Map.of("k", "\uD800"), Map.of("k".repeat(33), "v")))
            assertThrows(IllegalArgumentException.class, () -> new TextReplacements(bad));
    }

    @Test
    void legacyCodesSetColourFormatsAndResetToTheBase() {
        var base = new MinecraftText.Style(0x123456, false, true, false, false, false);
        var runs = MinecraftText.legacy("a§Lb§4c§o§nd§re§zf§", base, false).runs();
        assertEquals(List.of(
                new MinecraftText.Run("a", base),
                new MinecraftText.Run("b", new MinecraftText.Style(0x123456, true, true, false, false, false)),
                new MinecraftText.Run("c", new MinecraftText.Style(0xaa0000, false, false, false, false, false)),
                new MinecraftText.Run("d", new MinecraftText.Style(0xaa0000, false, true, true, false, false)),
                new MinecraftText.Run("ef", base)), runs);
        assertEquals("Tom & Jerry", MinecraftText.legacy("Tom &k& &cJerry", PLAIN, true).plainText());
        assertEquals("Tom &k& &cJerry", MinecraftText.legacy("Tom &k& &cJerry", PLAIN, false).plainText());
    }

    @Test
    void documentsStayWithinTheirLimits() {
        var builder = new MinecraftText.Builder().append("x".repeat(8191), PLAIN).append("", RED).append("y", PLAIN);
        assertEquals(1, builder.build().runs().size());
        assertThrows(IllegalArgumentException.class, () -> builder.append("z", RED));
        var alternating = new StringBuilder();
        for (int i = 0; i < 256; i++) alternating.append("§ca§rb");
        var full = MinecraftText.legacy(alternating.toString(), PLAIN, false);
        assertEquals(512, full.runs().size());
        assertThrows(IllegalArgumentException.class, () -> new MinecraftText.Builder().append(full).append("c", RED));
        assertThrows(IllegalArgumentException.class, () -> MinecraftText.legacy("x".repeat(8193), PLAIN, false));
    }
}
