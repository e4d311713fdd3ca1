/*
 * Sends a DisplayMetrics patch to a sink only when the snapshot differs from the last one the sink
 * accepted, and only on the thread that created the publisher.
 */
package com.melmetor.core;

import java.util.Objects;
import java.util.function.Predicate;

/** Publishes only changed finite viewport values; call from the host thread. */
public final class DisplayMetricsPublisher implements AutoCloseable {
    private final Thread owner = Thread.currentThread();
    private DisplayMetrics accepted;
    private DisplayMetrics prepared;
    private BindingPatch pending;
    private boolean closed;

    /** Publishes a changed snapshot; unchanged accepted metrics never call the sink. */
    public boolean update(DisplayMetrics metrics, Predicate<BindingPatch> publish) {
        check();
        if (closed) return false;
        Objects.requireNonNull(metrics);
        Objects.requireNonNull(publish);
        // A snapshot equal to the accepted one drops any retry state and reports success without
        // calling the sink.
        if (metrics.equals(accepted)) { prepared = null; pending = null; return true; }
        // The patch is rebuilt only for a new snapshot; repeating a snapshot the sink declined
        // reuses the pending patch.
        if (!metrics.equals(prepared)) { prepared = metrics; pending = metrics.patch(); }
        // A declined patch stays pending and accepted stays unchanged, so the next call with a
        // differing snapshot tries again.
        if (!publish.test(pending)) return false;
        accepted = prepared;
        pending = null;
        return true;
    }

    private void check() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Display metrics belong to the host thread");
    }
    @Override public void close() { check(); closed = true; prepared = accepted = null; pending = null; }
}
