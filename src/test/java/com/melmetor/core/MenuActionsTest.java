/*
 * Checks that MenuActions approves an action only under certain conditions: against the latest
 * published revision, for an allowed kind, on an active in-range slot, and at most once per tick.
 * Closing refuses both approvals and publishing.
 */
package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import com.melmetor.core.MenuActions.Kind;
import com.melmetor.core.MenuActions.Request;
import com.melmetor.core.MenuActions.Result;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.Test;

class MenuActionsTest {
    static final MenuSnapshot.Stack STONE = new MenuSnapshot.Stack("minecraft:stone", 3, "Stone");
    /**
     * 50,000,000 ns is 50 ms, the one-action-per-tick window.
     */
    static final long TICK = 50_000_000L;
    final MenuActions actions = new MenuActions(Set.of(Kind.PICKUP));

    /**
     * Slot 0 holds three stone; slot 1 is empty and active only when lastActive is true.
     */
    static List<MenuSnapshot.Slot> slots(boolean lastActive) {
        return List.of(new MenuSnapshot.Slot(0, 8, 8, true, true, false, 64, STONE),
                new MenuSnapshot.Slot(1, 26, 8, lastActive, true, false, 64, MenuSnapshot.Stack.EMPTY));
    }

    @Test
    void approvalAgainstTheLastSnapshot() {
        // Before any publish no revision is current, so every request is stale.
        assertEquals(Result.STALE, actions.approve(new Request(0, 0, 0, Kind.PICKUP), 0));
        var snapshot = actions.publish(1, 5, slots(false), MenuSnapshot.Stack.EMPTY, true);
        long r = snapshot.revision();
        assertEquals(Result.KIND_DENIED, actions.approve(new Request(r, 0, 0, Kind.QUICK_MOVE), 0));
        // Slots -1 and 2 are out of range, slot 1 is inactive in this snapshot, and 9 is out of
        // range for the third field.
        for (var bad : List.of(new Request(r, -1, 0, Kind.PICKUP), new Request(r, 2, 0, Kind.PICKUP),
                new Request(r, 1, 0, Kind.PICKUP), new Request(r, 0, 9, Kind.PICKUP)))
            assertEquals(Result.INVALID_SLOT, actions.approve(bad, 0), bad.toString());
        assertEquals(Result.APPROVED, actions.approve(new Request(r, 0, 1, Kind.PICKUP), 0));
        // One action per tick.
        assertEquals(Result.THROTTLED, actions.approve(new Request(r, 0, 0, Kind.PICKUP), TICK - 1));
        // The first approval was at 0, so TICK − 1 is still inside its tick and TICK starts the
        // next.
        assertEquals(Result.APPROVED, actions.approve(new Request(r, 0, 0, Kind.PICKUP), TICK));
    }

    @Test
    void changedStateMakesOlderRequestsStale() {
        long r = actions.publish(1, 5, slots(true), STONE, true).revision();
        // An unchanged refresh keeps the revision; a change, a new state id or menu does not.
        assertEquals(r, actions.publish(1, 5, slots(true), STONE, false).revision());
        long changed = actions.publish(1, 5, slots(true), STONE, true).revision();
        long restated = actions.publish(1, 6, slots(true), STONE, false).revision();
        long other = actions.publish(2, 6, slots(true), STONE, false).revision();
        // Each revision-changing publish raises the revision, so a request made against an older
        // one is stale.
        assertTrue(r < changed && changed < restated && restated < other);
        assertEquals(Result.STALE, actions.approve(new Request(r, 1, 0, Kind.PICKUP), 0));
        assertEquals(Result.APPROVED, actions.approve(new Request(other, 1, 0, Kind.PICKUP), 0));
        actions.close();
        assertEquals(Result.CLOSED, actions.approve(new Request(other, 1, 0, Kind.PICKUP), TICK));
        assertThrows(IllegalStateException.class, () -> actions.publish(2, 6, slots(true), STONE, false));
    }
}
