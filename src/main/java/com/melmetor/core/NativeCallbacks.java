package com.melmetor.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Named page callbacks: offered by the renderer thread, run on the game thread by dispatch. */
public final class NativeCallbacks implements AutoCloseable {
    /**
     * The page must pass this generation to offer; a call made against an older registration is
     * refused.
     */
    public record Capability(String name, long generation) {}
    private record Handler(long generation, Consumer<String> action) {}
    private record Call(String name, long generation, String payload) {}
    private static final int MAX_NAMES = 64, CAPACITY = 64, MAX_PAYLOAD = 16 * 1024;
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private final ArrayDeque<Call> queue = new ArrayDeque<>();
    private List<Capability> capabilities = List.of();
    /**
     * One counter for all names, so a re-registered name never gets back a generation it had
     * before.
     */
    private long generation;
    private boolean suspended;
    private boolean closed;

    /** Registering a name again replaces its handler under a new generation. */
    public synchronized void register(String name, Consumer<String> handler) {
        BindingPatch.validatePath(name);
        Objects.requireNonNull(handler);
        if (closed) throw new IllegalStateException("Callbacks closed");
        // Replacing an existing name is allowed even at the limit; only a new name counts against
        // it.
        if (!handlers.containsKey(name) && handlers.size() >= MAX_NAMES) throw new IllegalStateException("Too many callbacks");
        handlers.put(name, new Handler(++generation, handler));
        changed();
    }

    /**
     * Removing an unknown name changes nothing and keeps the same capabilities list object.
     */
    public synchronized void unregister(String name) {
        if (handlers.remove(name) != null) changed();
    }

    /** The same list object until the set changes, so a caller can compare by reference. */
    public synchronized List<Capability> capabilities() { return capabilities; }

    /** How many more calls offer would take now; none while suspended or closed. */
    public synchronized int remainingCapacity() { return closed || suspended ? 0 : CAPACITY - queue.size(); }

    /**
     * Queues a page call; refused unless the name is registered under that generation, the channel
     * is open and not suspended, the payload fits and there is room. Never throws.
     */
    public synchronized boolean offer(String name, long generation, String payload) {
        // A null name is refused like an unknown one, so offer returns false instead of throwing.
        Handler handler = name == null ? null : handlers.get(name);
        if (closed || suspended || handler == null || handler.generation() != generation
                || payload == null || payload.length() > MAX_PAYLOAD || queue.size() >= CAPACITY) return false;
        return queue.add(new Call(name, generation, payload));
    }

    /**
     * Runs at most budget handlers on the calling thread, outside the lock. A call whose handler was
     * replaced or removed since it was offered is dropped; handler exceptions propagate.
     */
    public int dispatch(int budget) {
        int count = 0;
        while (count < budget) {
            Consumer<String> action;
            String payload;
            // The lock is held only to take a call. The handler runs outside it, so it may
            // register or offer without blocking the renderer's offers.
            synchronized (this) {
                Call call = queue.poll();
                if (call == null) break;
                Handler handler = handlers.get(call.name());
                // A stale call is dropped without counting against the budget, so one dispatch may
                // drop many.
                if (handler == null || handler.generation() != call.generation()) continue;
                action = handler.action();
                payload = call.payload();
            }
            count++;
            // If the handler throws, its call has already left the queue, and the calls behind it
            // stay queued for the next dispatch.
            action.accept(payload);
        }
        return count;
    }

    /** Suspending drops the queued calls and refuses new ones until resumed. */
    public synchronized void suspended(boolean value) {
        // Resuming does not bring back the calls dropped here.
        suspended = value;
        if (value) queue.clear();
    }

    @Override public synchronized void close() {
        // A second close does nothing.
        if (closed) return;
        closed = true;
        queue.clear();
        handlers.clear();
        // Publishes an empty capabilities list.
        changed();
    }

    /**
     * Always builds a new list, which is what lets callers of capabilities() compare by reference.
     */
    private void changed() {
        List<Capability> next = new ArrayList<>();
        handlers.forEach((name, handler) -> next.add(new Capability(name, handler.generation())));
        capabilities = List.copyOf(next);
    }
}
