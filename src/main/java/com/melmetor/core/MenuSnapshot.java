package com.melmetor.core;

import java.util.List;

/**
 * One published state of a native container menu. The revision goes up whenever the contents or
 * the menu's ids change; a request made against an older revision is stale.
 */
public record MenuSnapshot(int containerId, int stateId, long revision, List<Slot> slots, Stack carried) {
    public MenuSnapshot {
        // A copy that also rejects null slots, so a published snapshot cannot change under the
        // page.
        slots = List.copyOf(slots);
    }

    public record Slot(int index, int x, int y, boolean active, boolean mayPickup, boolean mayPlace, int maxStackSize,
                       Stack stack) {
    }

    /** A summary of an item stack: registry id, count and display label. */
    public record Stack(String id, int count, String label) {
        public static final Stack EMPTY = new Stack("", 0, "");
    }
}
