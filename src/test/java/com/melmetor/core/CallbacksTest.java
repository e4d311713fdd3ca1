/*
 * Exercises owner-thread mailboxes that carry page calls back into the game: a command queue
 * filtered by name and capacity, and a callback registry whose handlers carry generations. An
 * offer made against a replaced or removed handler is refused or dropped before it runs. Offers
 * queue payloads, and dispatch or drain runs them on the owner up to a count limit. Closing ends
 * every later offer and registration.
 */
package com.melmetor.core;

import static com.melmetor.core.BindingPatchTest.ownerOnly;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class CallbacksTest {
    @Test
    void commandMailboxDeliversAllowedCommandsOnItsOwnerWithinBudget() {
        // Only save is allowed and at most two commands wait, so quit and the third save are
        // refused; a payload over 16 KiB is refused whatever its name.
        var commands = new BrowserCommands(Set.of("save"), 2);
        assertFalse(commands.offer("quit", "{}"));
        assertFalse(commands.offer("save", "x".repeat(16 * 1024 + 1)));
        assertTrue(commands.offer("save", "1"));
        assertTrue(commands.offer("save", "2"));
        assertFalse(commands.offer("save", "3"));
        var seen = new ArrayList<String>();
        // drain returns how many it ran within its limit: 1 of the 2 first, then the last 1
        // although 8 were allowed.
        assertEquals(1, commands.drain(1, c -> seen.add(c.payload())));
        assertEquals(1, commands.drain(8, c -> seen.add(c.payload())));
        assertEquals(List.of("1", "2"), seen);
        ownerOnly(() -> commands.drain(1, c -> { }));
        assertThrows(IllegalArgumentException.class, () -> commands.drain(-1, c -> { }));
    }

    @Test
    void soundCuesPlayApprovedAliasesThrottledWhileActive() {
        var callbacks = new NativeCallbacks();
        var played = new ArrayList<String>();
        long[] now = {0};
        boolean[] active = {true};
        // The last two suppliers give the page-active flag and a nanosecond clock, held in arrays
        // so the test can change them between dispatches.
        var cues = new SoundCues(callbacks, Map.of("click", () -> played.add("click"), "open", () -> played.add("open")),
                () -> active[0], () -> now[0]);
        var capability = callbacks.capabilities().getFirst();
        assertEquals(SoundCues.CAPABILITY, capability.name());
        // Only a quoted JSON string naming an approved alias plays: click plays, open falls in the
        // throttle, and the unquoted click and the unknown nope are dropped.
        for (String payload : List.of("\"click\"", "\"open\"", "click", "\"nope\"")) callbacks.offer("ui.sound", capability.generation(), payload);
        callbacks.dispatch(16);
        assertEquals(List.of("click"), played); // the second cue falls inside 100 ms
        // 100,000,000 ns is 100 ms, so the window has passed and open plays.
        now[0] = 100_000_000L;
        callbacks.offer("ui.sound", capability.generation(), "\"open\"");
        callbacks.dispatch(16);
        // While the page is inactive the cue is not played, so submitted counts only the two that
        // played.
        active[0] = false;
        now[0] = 300_000_000L;
        callbacks.offer("ui.sound", capability.generation(), "\"click\"");
        callbacks.dispatch(16);
        assertEquals(List.of("click", "open"), played);
        assertEquals(2, cues.submitted());
        // A second set of cues cannot take the capability the first still holds.
        assertThrows(IllegalStateException.class, () -> new SoundCues(callbacks, Map.of("click", () -> { }), () -> true));
        cues.close();
        // Closing the cues unregisters their capability, so offers under its old generation are
        // refused.
        assertEquals(List.of(), callbacks.capabilities());
        assertFalse(callbacks.offer("ui.sound", capability.generation(), "\"click\""));
        assertThrows(IllegalArgumentException.class, () -> new SoundCues(new NativeCallbacks(), Map.of("Bad", () -> { }), () -> true));
    }

    @Test
    void generationsGuardEveryCallbackFromOfferToDispatch() {
        var callbacks = new NativeCallbacks();
        var seen = new ArrayList<String>();
        callbacks.register("a", p -> seen.add("first " + p));
        var before = callbacks.capabilities();
        // capabilities returns the same list instance until a registration changes it.
        assertSame(before, callbacks.capabilities());
        long old = before.getFirst().generation();
        assertTrue(callbacks.offer("a", old, "queued"));
        // Registering the same name again raises its generation; the earlier offer stays queued
        // but is dropped at dispatch.
        callbacks.register("a", p -> seen.add("second " + p));
        var after = callbacks.capabilities();
        assertNotSame(before, after);
        long current = after.getFirst().generation();
        assertTrue(current > old);
        assertFalse(callbacks.offer("a", old, "stale"));
        assertFalse(callbacks.offer("b", current, "unknown"));
        assertTrue(callbacks.offer("a", current, "fresh"));
        assertEquals(1, callbacks.dispatch(8)); // the call queued for the replaced handler is dropped
        assertEquals(List.of("second fresh"), seen);
        assertTrue(callbacks.offer("a", current, "late"));
        callbacks.unregister("a");
        assertEquals(0, callbacks.dispatch(8));
        assertThrows(IllegalArgumentException.class, () -> callbacks.register("ui.__proto__", p -> { }));
        // The registry holds 64 handlers: a 65th name is refused, but replacing an existing one
        // still works at the limit.
        for (int i = 0; i < 64; i++) callbacks.register("n" + i, p -> { });
        assertThrows(IllegalStateException.class, () -> callbacks.register("extra", p -> { }));
        callbacks.register("n0", p -> { });
    }

    @Test
    void queueIsBoundedDroppedOnSuspendAndClosedByHandlers() {
        var callbacks = new NativeCallbacks();
        var seen = new ArrayList<String>();
        callbacks.register("a", p -> { if (p.equals("boom")) throw new IllegalArgumentException(p); seen.add(p); });
        long generation = callbacks.capabilities().getFirst().generation();
        assertFalse(callbacks.offer("a", generation, "x".repeat(16 * 1024 + 1)));
        while (callbacks.remainingCapacity() > 0) assertTrue(callbacks.offer("a", generation, "p"));
        assertFalse(callbacks.offer("a", generation, "p"));
        callbacks.suspended(true);
        assertFalse(callbacks.offer("a", generation, "p"));
        callbacks.suspended(false);
        assertEquals(64, callbacks.remainingCapacity());
        assertEquals(0, callbacks.dispatch(8));
        callbacks.offer("a", generation, "boom");
        callbacks.offer("a", generation, "after");
        // A throwing handler's exception leaves dispatch, and the entry behind it stays queued for
        // the next dispatch.
        assertThrows(IllegalArgumentException.class, () -> callbacks.dispatch(8));
        assertEquals(1, callbacks.dispatch(8));
        assertEquals(List.of("after"), seen);
        callbacks.register("close", p -> callbacks.close());
        callbacks.offer("close", callbacks.capabilities().get(1).generation(), "");
        callbacks.offer("a", generation, "never");
        // The close handler runs and closes the registry, so dispatch stops at 1 and the queued
        // never entry is not delivered.
        assertEquals(1, callbacks.dispatch(8));
        assertEquals(List.of("after"), seen);
        callbacks.close();
        callbacks.unregister("a");
        // After close the queue takes nothing and registration throws, while unregister stays
        // harmless.
        assertEquals(0, callbacks.remainingCapacity());
        assertThrows(IllegalStateException.class, () -> callbacks.register("a", p -> { }));
    }
}
