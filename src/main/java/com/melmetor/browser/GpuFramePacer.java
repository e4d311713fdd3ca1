/*
 * Keeps an absolute deadline for the GPU producer and advances it by one period per frame, so time
 * lost in one frame shortens the next wait. next restarts the deadline on first use, on a period
 * change, or when the producer falls more than two periods behind. A visible frame that did not
 * advance gets a 2 ms retry instead, at most twice in a row and only while more than 2 ms remain
 * before the deadline.
 */
package com.melmetor.browser;

/**
 * Deadline-based pacing for the GPU producer, with short bounded retries
 * when a visible tick does not advance.
 */
final class GpuFramePacer {
    static final long MIN_DELAY = 1_000_000;
    static final long RETRY_DELAY = 2_000_000;
    static final int MAX_RETRIES = 2;
    private long deadline;
    private long period;
    private int retries;
    private boolean initialized;
    private boolean reset;
    private boolean retried;


    long wakeLate(long started) {
        return initialized ? Math.max(0, started - deadline) : 0;
    }

    boolean reset() { return reset; }

    boolean retried() { return retried; }

    long next(long started, long finished, long target, boolean visible, boolean advanced) {
        if (target <= RETRY_DELAY || finished - started < 0)
            throw new IllegalArgumentException("Monotonic bounded pacing interval required");
        reset = !initialized
            || period != target || finished - deadline > target * 2;
        if (reset) {
            deadline = started;
            retries = 0;
            initialized = true;
            period = target;
        }
        retried = visible && !advanced
            && retries < MAX_RETRIES && (deadline + period) - finished > RETRY_DELAY;
        if (retried) {
            retries++;
            return RETRY_DELAY;
        }
        retries = 0;
        deadline += period;
        // A frame finishing 6,666,666 ns before the deadline waits that long; if the deadline has
        // already passed, it still waits 1 ms.
        return Math.max(MIN_DELAY, deadline - finished);
    }
}
