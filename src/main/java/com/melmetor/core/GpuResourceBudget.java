/*
 * Accounts bytes and target count for GPU render targets on the thread that created the budget.
 * reserve charges width*height*4 bytes and one target, then returns a Lease whose close refunds
 * both.
 */
package com.melmetor.core;

/** Small accounting guard for explicit CBN-owned GPU target acquisition. */
public final class GpuResourceBudget {
    private final Thread owner = Thread.currentThread();
    private final long limit;
    private final int maxTargets;
    private final int maxEdge;
    private long bytes;
    private int targets;

    public GpuResourceBudget(long limit, int maxTargets, int maxEdge) {
        if (limit < 4 || maxTargets < 1 || maxTargets > 64 || maxEdge < 1 || maxEdge > 8192)
            throw new IllegalArgumentException("Invalid GPU budget");
        this.limit = limit; this.maxTargets = maxTargets; this.maxEdge = maxEdge;
    }

    public Lease reserve(int width, int height) {
        check();
        if (width < 1 || height < 1 || width > maxEdge || height > maxEdge) throw new IllegalArgumentException("GPU target dimensions out of budget");
        // Four bytes per pixel; a 1920x1080 target costs 8,294,400 bytes.
        long cost = (long)width * height * 4;
        // Compares the cost with the remaining headroom instead of adding it to bytes. When the
        // budget is exhausted, this throws rather than returning a lease.
        if (targets >= maxTargets || cost > limit - bytes) throw new IllegalStateException("CBN GPU target budget exhausted");
        bytes += cost;
        targets++;
        return new Lease(cost);
    }

    public long bytes() { check(); return bytes; }
    public int targets() { check(); return targets; }
    private void check() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("GPU budget belongs to host thread");
    }

    public final class Lease implements AutoCloseable {
        private final long cost;
        private boolean closed;
        private Lease(long cost) { this.cost = cost; }
        /**
         * Runs only on the owning thread; the closed flag makes repeat calls refund nothing.
         */
        @Override public void close() {
            check();
            if (closed) return;
            closed = true;
            bytes -= cost;
            targets--;
        }
    }
}
