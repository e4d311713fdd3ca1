package com.melmetor.core;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Publishes menu snapshots and judges the page's container actions against the last one: the kind
 * must be granted, the slot an active slot of the snapshot, the request made against its revision,
 * and at most one action is approved per game tick (50 ms). Used on the game thread.
 */
public final class MenuActions implements AutoCloseable {
    /** Named as the game's container input kinds, which CbnMenuSession maps them to by name. */
    public enum Kind { PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL }

    public enum Result { APPROVED, CLOSED, INACTIVE, KIND_DENIED, INVALID_SLOT, STALE, THROTTLED }

    /** An action asked for against the snapshot revision the page saw. */
    public record Request(long revision, int slot, int button, Kind kind) {
        public Request {
            Objects.requireNonNull(kind);
        }
    }

    /**
     * One game tick, 50 ms, in nanoseconds.
     */
    private static final long TICK_NANOS = 50_000_000L;
    private final Set<Kind> allowed;
    private MenuSnapshot last;
    private long revision;
    /**
     * A flag rather than a sentinel time, because System.nanoTime may return any value, including
     * 0 or negatives.
     */
    private boolean approvedOnce;
    private long lastApproved;
    private boolean closed;

    public MenuActions(Set<Kind> allowed) {
        this.allowed = Set.copyOf(allowed);
    }

    public MenuSnapshot publish(int containerId, int stateId, List<MenuSnapshot.Slot> slots, MenuSnapshot.Stack carried,
                                boolean changed) {
        if (closed) throw new IllegalStateException("Menu actions closed");
        // An unchanged republish with the same ids keeps the revision, so requests the page
        // already made stay valid.
        if (changed || last == null || last.containerId() != containerId || last.stateId() != stateId) revision++;
        return last = new MenuSnapshot(containerId, stateId, revision, slots, carried);
    }

    public Result approve(Request request, long nanoTime) {
        if (closed) return Result.CLOSED;
        if (!allowed.contains(request.kind())) return Result.KIND_DENIED;
        // Checked before the slot, so the slot index is judged against the same snapshot the page
        // saw.
        if (last == null || request.revision() != last.revision()) return Result.STALE;
        // Buttons are mouse buttons or hotbar indices, 0 to 8.
        if (request.slot() < 0 || request.slot() >= last.slots().size() || !last.slots().get(request.slot()).active()
                || request.button() < 0 || request.button() > 8) return Result.INVALID_SLOT;
        // The difference form stays correct across nanoTime wrap-around. Only approvals move
        // lastApproved, so refused requests never extend the wait.
        if (approvedOnce && nanoTime - lastApproved < TICK_NANOS) return Result.THROTTLED;
        approvedOnce = true;
        lastApproved = nanoTime;
        return Result.APPROVED;
    }

    @Override
    public void close() {
        // After close, publish throws and approve returns CLOSED.
        closed = true;
        last = null;
    }
}
