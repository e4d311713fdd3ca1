/*
 * Tests the publishers that turn game state into BindingPatch values and offer them to a sink:
 * display metrics, the game clock, and plain and formatted localised labels. The shared sink
 * records each patch offered and answers with the accept flag, so a test can refuse one publish
 * and check the retry. Each publisher is expected to send nothing for unchanged state, is
 * exercised through ownerOnly, and returns false once closed.
 */
package com.melmetor.core;

import static com.melmetor.core.BindingPatchTest.ownerOnly;
import static com.melmetor.core.BindingPatchTest.values;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import org.junit.jupiter.api.Test;

class PublishersTest {
    /**
     * Every patch offered, refused or not, in order.
     */
    private final List<BindingPatch> sent = new ArrayList<>();
    /**
     * The sink's answer; clearing it makes the next publish fail.
     */
    private boolean accept = true;
    private final Predicate<BindingPatch> sink = patch -> { sent.add(patch); return accept; };

    @Test
    void displayMetricsPublishOnlyChangesAndRetryTheSamePatch() {
        var layout = SurfaceLayout.fit(2560, 1440, 2);
        var metrics = new DisplayMetrics(2560, 1440, 3, 2, layout, layout, false);
        var publisher = new DisplayMetricsPublisher();
        assertTrue(publisher.update(metrics, sink));
        var display = values(sent.getFirst()).get("cbn.display").getAsJsonObject();
        // Values read back from the cbn.display object of the first patch.
        assertEquals(204, display.get("outputLeft").getAsInt());
        assertEquals(2151, display.get("outputWidth").getAsInt());
        assertEquals(830, display.get("cssHeight").getAsDouble(), 1e-9);
        // An equal metrics record counts as published without a second patch.
        assertTrue(publisher.update(new DisplayMetrics(2560, 1440, 3, 2, layout, layout, false), sink));
        assertEquals(1, sent.size());
        accept = false;
        var dragging = new DisplayMetrics(2560, 1440, 3, 2, layout, layout, true);
        // A refused patch makes update return false; the retry then resends the same patch object.
        assertFalse(publisher.update(dragging, sink));
        accept = true;
        assertTrue(publisher.update(dragging, sink));
        assertSame(sent.get(1), sent.get(2));
        assertThrows(IllegalArgumentException.class, () -> new DisplayMetrics(2560, 1440, 3, 9, layout, layout, false));
        ownerOnly(() -> publisher.update(metrics, sink));
        publisher.close();
        // After close, update returns false.
        assertFalse(publisher.update(metrics, sink));
    }

    @Test
    void gameClockPublishesAtMostTwentyTimesASecond() {
        // Time the test moves by hand; 50_000_000 of its units is the 1/20 s interval, so they are
        // nanoseconds.
        long[] now = {0};
        var clock = new GameTimePublisher(() -> now[0]);
        var running = new GameTime(1, 40, 0.5, 20, true, false, false);
        assertTrue(clock.update(() -> running, sink));
        assertEquals(40, values(sent.getFirst()).get("cbn.gameTime").getAsJsonObject().get("tick").getAsInt());
        now[0] = 49_000_000L;
        // Inside the interval the state supplier must not even be called.
        assertFalse(clock.update(() -> { throw new AssertionError("sampled inside the interval"); }, sink));
        now[0] = 50_000_000L;
        // At exactly the interval the state is sampled but equals the last one, so nothing is
        // sent.
        assertTrue(clock.update(() -> new GameTime(1, 40, 0.5, 20, true, false, false), sink));
        assertEquals(1, sent.size());
        accept = false;
        var paused = new GameTime(1, 40, 0.5, 20, true, true, false);
        now[0] = 100_000_000L;
        // Refused at 100 ms, then offered and accepted again at 150 ms, which makes three patches.
        assertFalse(clock.update(() -> paused, sink));
        accept = true;
        now[0] = 150_000_000L;
        assertTrue(clock.update(() -> paused, sink));
        assertEquals(3, sent.size());
        assertThrows(IllegalArgumentException.class, () -> new GameTime(1, 5, 0, 20, false, true, false));
        assertThrows(IllegalArgumentException.class, () -> new GameTime(1, 5, 1, 20, true, false, false));
        clock.close();
        assertFalse(clock.update(() -> paused, sink));
    }

    @Test
    void formattedLocalisationPublishesOnLanguageOrArgumentChange() {
        // c.key mixes an explicit %2$s, a plain %s that takes the first argument, and %% for a
        // literal percent; bad.key uses %d, outside the accepted subset.
        var translations = Map.of("t.key", "Title", "c.key", "%2$s of %1$s (%s) 100%%", "bad.key", "%d");
        var labels = new FormattedLocalizedBindings(Map.of("menu.title", "t.key", "menu.count", "c.key", "menu.bad", "bad.key"));
        Object english = new Object();
        assertTrue(labels.refresh(english, Map.of("menu.count", List.of("3", "7")), translations::get, sink));
        var got = values(sent.getFirst());
        assertEquals("Title", got.get("menu.title").getAsString());
        assertEquals("7 of 3 (3) 100%", got.get("menu.count").getAsString());
        // A pattern outside the subset publishes its key rather than failing.
        assertEquals("bad.key", got.get("menu.bad").getAsString());
        // Same language object and arguments: no patch.
        assertTrue(labels.refresh(english, Map.of("menu.count", List.of("3", "7")), translations::get, sink));
        assertEquals(1, sent.size());
        // A missing argument falls back to the key.
        assertTrue(labels.refresh(english, Map.of("menu.count", List.of("3")), translations::get, sink));
        assertEquals("c.key", values(sent.get(1)).get("menu.count").getAsString());
        // A different language object republishes even with the same arguments.
        assertTrue(labels.refresh(new Object(), Map.of("menu.count", List.of("3")), translations::get, sink));
        assertEquals(3, sent.size());
        // Arguments for a path missing from the binding map are refused.
        assertThrows(IllegalArgumentException.class, () -> labels.refresh(english, Map.of("menu.other", List.of()), translations::get, sink));
        ownerOnly(() -> labels.refresh(english, Map.of(), translations::get, sink));
        labels.close();
        assertFalse(labels.refresh(english, Map.of(), translations::get, sink));
    }

    @Test
    void formatAcceptsOnlyTheSafeSubsetWithinLimits() {
        // %1$s gives a, then plain %s counts from the first argument again: a, then b.
        assertEquals("a a b", FormattedLocalizedBindings.format("%1$s %s %s", List.of("a", "b")));
        // A lone %, a conversion other than s, or an index past the two arguments.
        for (String pattern : List.of("%", "%d", "%9$s", "%1$d", "%3$s"))
            assertThrows(IllegalArgumentException.class, () -> FormattedLocalizedBindings.format(pattern, List.of("a", "b")), pattern);
        // The test expects an argument over 256 characters, more than eight arguments, and output
        // of 8 * 256 + 1 = 2049 characters to be refused.
        assertThrows(IllegalArgumentException.class, () -> FormattedLocalizedBindings.format("%s", List.of("x".repeat(257))));
        assertThrows(IllegalArgumentException.class, () -> FormattedLocalizedBindings.format("%s", List.of("1", "2", "3", "4", "5", "6", "7", "8", "9")));
        var wide = List.of("x".repeat(256), "x".repeat(256), "x".repeat(256), "x".repeat(256), "x".repeat(256), "x".repeat(256), "x".repeat(256), "x".repeat(256));
        assertThrows(IllegalArgumentException.class, () -> FormattedLocalizedBindings.format("%s%s%s%s%s%s%s%s!", wide));
    }

    @Test
    void localizedBindingsRememberOnlyAnAcceptedRevision() {
        var bindings = new LocalizedBindings(Map.of("menu.title", "t.key"));
        Object english = new Object(), german = new Object();
        // The resolver appends ! to each key.
        assertTrue(bindings.refresh(english, key -> key + "!", sink));
        assertEquals("t.key!", values(sent.getFirst()).get("menu.title").getAsString());
        // With the language object unchanged, no patch is sent even though the resolver now
        // answers differently.
        assertTrue(bindings.refresh(english, key -> "changed", sink));
        accept = false;
        // A refused revision is not remembered, so german publishes again on the next call.
        assertFalse(bindings.refresh(german, key -> "Titel", sink));
        accept = true;
        // refreshValues resolves by path and key together.
        assertTrue(bindings.refreshValues(german, (path, key) -> path + "=" + key, sink));
        assertEquals(3, sent.size());
        assertEquals("menu.title=t.key", values(sent.get(2)).get("menu.title").getAsString());
        // An empty path segment is refused.
        assertThrows(IllegalArgumentException.class, () -> new LocalizedBindings(Map.of("menu..title", "k")));
        ownerOnly(() -> bindings.refresh(german, key -> key, sink));
        bindings.close();
        assertFalse(bindings.refresh(new Object(), key -> key, sink));
    }
}
