/*
 * Throttles clock sampling to one attempt per 50 ms. Each sampled GameTime goes to the sink only
 * when it differs from the last accepted one, and only on the thread that created the publisher.
 */
package com.melmetor.core;

import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Publishes render-frame clock changes at a bounded host cadence. */
public final class GameTimePublisher implements AutoCloseable {
    private final Thread owner = Thread.currentThread();
    private final LongSupplier nanos;
    private GameTime accepted;
    private long lastAttempt;
    private boolean attempted;
    private boolean closed;

    public GameTimePublisher() { this(System::nanoTime); }
    /**
     * Package-private constructor that takes a substitute nanosecond clock.
     */
    GameTimePublisher(LongSupplier nanos) { this.nanos = Objects.requireNonNull(nanos); }

    /** Samples and attempts a sink publication at most once per 50 ms (20 Hz) on the host thread. */
    public boolean update(Supplier<GameTime> sample, Predicate<BindingPatch> publish) {
        check();
        if (closed) return false;
        long now = nanos.getAsLong();
        // attempted lets the first call through. Comparing a difference keeps the test correct
        // across nanoTime wraparound. Example: after an attempt at 1,000,000,000 ns, calls return
        // false until 1,050,000,000.
        if (attempted && now - lastAttempt < 50_000_000L) return false;
        attempted = true;
        // The timestamp is set before sampling, so a declined publish also waits the full interval
        // before retrying.
        lastAttempt = now;
        GameTime value = Objects.requireNonNull(sample.get());
        // An unchanged sample counts as success without calling the sink.
        if (value.equals(accepted)) return true;
        if (!publish.test(value.patch())) return false;
        accepted = value;
        return true;
    }

    private void check() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Game clock belongs to its host thread");
    }
    @Override public void close() { check(); closed = true; accepted = null; }
}
