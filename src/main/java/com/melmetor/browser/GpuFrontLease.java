/*
 * Wraps a six-field front descriptor from the native GPU producer as a lease bound to the claiming
 * thread. tryClaim and tryReplaceRetained validate the descriptor; when it is malformed, they
 * return it to native code with returned and rethrow. Every accessor runs check, so a lease fails
 * after it is returned or when used from another thread.
 */
package com.melmetor.browser;

/**
 * A retained hardware surface claimed from the native GPU producer.
 * Usable only on the thread that claimed it, until it is returned.
 */
public final class GpuFrontLease {
    private final Thread owner = Thread.currentThread();
    /**
     * session, id and generation identify the front in native calls; texture is the GL texture
     * name.
     */
    private long session, id, generation;
    private int texture;
    private int width, height;
    private boolean finished;

    private GpuFrontLease() {}

    private GpuFrontLease(long[] fields) { initialize(fields); }

    /**
     * Field order is session, id, generation, texture, width, height. Ids must be positive, the
     * texture must fit in 32 unsigned bits, and the size follows the browser view's cap of 2048
     * per axis and 2,097,152 pixels.
     */
    private void initialize(long[] fields) {
        if (fields.length != 6 || fields[0] <= 0 || fields[1] <= 0
                || fields[2] <= 0 || fields[3] <= 0 || fields[3] > 0xffff_ffffL
                || fields[4] < 1 || fields[4] > 2048 || fields[5] < 1
                || fields[5] > 2048 || fields[4] * fields[5] > 2_097_152)
            throw new IllegalStateException("Malformed native CBN GPU front");
        session = fields[0]; id = fields[1]; generation = fields[2];
        texture = (int) fields[3]; width = (int) fields[4]; height = (int) fields[5];
    }

    public static GpuFrontLease tryClaim() {
        int abi;
        // A missing native library is reported as null, meaning no GPU front; any ABI other than 2
        // is an error.
        try { abi = NativeGpuBridge.abi(); }
        catch (UnsatisfiedLinkError absent) { return null; }
        if (abi != 2) throw new IllegalStateException("Unsupported CBN GPU ABI");
        long[] fields = NativeGpuBridge.claim();
        if (fields == null) return null;
        try { return new GpuFrontLease(fields); }
        catch (RuntimeException | Error failure) {
            // Returning needs the first three fields, so shorter arrays are not returned.
            if (fields.length >= 3) try {
                NativeGpuBridge.returned(fields[0], fields[1], fields[2]);
            } catch (RuntimeException cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }

    private void check() {
        if (Thread.currentThread() != owner)
            throw new IllegalStateException("CBN GPU lease belongs to consumer thread");
        if (finished) throw new IllegalStateException("CBN GPU lease has been returned");
    }

    public int glName() { check(); return texture; }
    public int width() { check(); return width; }
    public int height() { check(); return height; }
    public long generation() { check(); return generation; }
    /**
     * Checks only the thread, so it still answers after the lease is returned.
     */
    public boolean isFinished() {
        if (Thread.currentThread() != owner)
            throw new IllegalStateException("CBN GPU lease belongs to consumer thread");
        return finished;
    }

    /**
     * Pin a newer retained front in place of this one.  Returns null, leaving
     * this lease valid, when no replacement is available.
     */
    public GpuFrontLease tryReplaceRetained() {
        check();
        long[] fields = new long[6];
        GpuFrontLease next = new GpuFrontLease();
        if (!NativeGpuBridge.replaceRetained(session, id, generation, fields))
            return null;
        // This lease is marked finished as soon as native replacement succeeds, even if the new
        // descriptor then fails validation and is returned below.
        finished = true;
        try { next.initialize(fields); return next; }
        catch (RuntimeException | Error failure) {
            try { NativeGpuBridge.returned(fields[0], fields[1], fields[2]); }
            catch (RuntimeException cleanup) { failure.addSuppressed(cleanup); }
            throw failure;
        }
    }

    /** Returns this front to the native producer. */
    public void finishSampling() {
        check();
        NativeGpuBridge.returned(session, id, generation);
        // Set only after returned completes, so if the native call throws, the lease stays usable.
        finished = true;
    }
}
