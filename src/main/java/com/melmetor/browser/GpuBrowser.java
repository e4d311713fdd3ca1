/*
 * Runs one GPU-backed browser view on the owner executor while a single consumer thread drives it.
 * The constructor reserves a process-wide slot and queues view creation, which starts a frame loop
 * that reschedules itself. Each frame applies the latest resize and visibility, pumps the callback
 * bridge, drains queued input actions, ticks the GPU producer and schedules the next frame after
 * the delay the pacer returns. Consumer-side calls write only to atomics, the input mailbox or the
 * locked binding patch, and the view is used from executor tasks. close fails pending futures, and
 * retire frees the slot once the view closes, then completes stopped.
 */
package com.melmetor.browser;

import com.melmetor.core.BindingPatch;
import com.melmetor.core.JavaScriptEvent;
import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.ViewSize;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class GpuBrowser implements AutoCloseable {
    /**
     * Process-wide flag that allows one live GPU view; the constructor sets it with compareAndSet,
     * and only retire clears it, after the view has closed.
     */
    private static final AtomicBoolean RESERVED = new AtomicBoolean();

    /**
     * Thread that constructed the browser; consumer() rejects host calls made from any other
     * thread.
     */
    private final Thread consumer = Thread.currentThread();
    /**
     * Bounded mailbox of view actions: submit throws instead of blocking once 256 are queued, and
     * frame drains at most 256 per cycle.
     */
    private final ArrayBlockingQueue<Consumer<BrowserView>> input = new ArrayBlockingQueue<>(256);
    /**
     * Latest-wins slots: the consumer overwrites them and frame takes and clears them with
     * getAndSet, so only the newest resize or visibility set between frames is applied.
     */
    private final AtomicReference<Resize> resize = new AtomicReference<>();
    private final AtomicReference<Boolean> visibility = new AtomicReference<>();
    /**
     * Futures from evaluate and nativeStatus that are still pending; each removes itself on
     * completion, so close fails only what remains.
     */
    private final Set<CompletableFuture<String>> evaluations = ConcurrentHashMap.newKeySet();
    private final CompletableFuture<Void> ready = new CompletableFuture<>();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private volatile boolean closed;
    private volatile boolean hidden;
    private volatile Throwable failure;
    private final NativeCallbacks callbacks = new NativeCallbacks();
    /**
     * Set once callbacks or bindings are requested; until then pumpBridge does no bridge work.
     */
    private volatile boolean liveBridge;
    /**
     * Guards pendingBindings, which the consumer merges into and frame takes.
     */
    private final Object bindingLock = new Object();
    private BindingPatch pendingBindings;
    /**
     * Last capability list handed to the view; it is compared by reference, so an unchanged list
     * is not installed again.
     */
    private List<NativeCallbacks.Capability> installedCapabilities;
    private BrowserView view;
    private ScheduledFuture<?> task;
    private final GpuFramePacer pacer = new GpuFramePacer();
    /**
     * Nanoseconds per visible frame, fixed at construction; the default 60 Hz gives 16,666,666.
     */
    private final long visiblePeriod = producerPeriod();
    /**
     * When false, frame skips all timing and producerStats stays at zeros.
     */
    private final boolean metricsEnabled = Boolean.getBoolean("cbn.development");

    public record ProducerStats(long cycles, long advanced, long blocked,
                                long inputNanos, long tickNanos, long bridgeNanos,
                                long wakeLateNanos, long maxTickNanos,
                                long maxWakeLateNanos, long deadlineResets) {}

    /**
     * Immutable snapshot, republished after each metered frame; the counters below are written
     * only by frame on the executor.
     */
    private volatile ProducerStats producerStats =
        new ProducerStats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    private long cycles;
    private long advanced;
    private long blocked;
    private long inputNanos;
    private long tickNanos;
    private long bridgeNanos;
    private long wakeLateNanos;
    private long maxTickNanos;
    private long maxWakeLateNanos;
    private long deadlineResets;

    /**
     * Returns the last published snapshot, which may lag the frame under way.
     */
    public ProducerStats producerStats() {
        consumer();
        return producerStats;
    }

    /**
     * Reads cbn.webgpu.producerHz, default 60, and rejects rates outside 30..144 as well as any
     * rate other than 60 unless cbn.development is set; 120 Hz, for example, yields 8,333,333 ns.
     */
    private static long producerPeriod() {
        int hz = Integer.getInteger("cbn.webgpu.producerHz", 60);
        if (hz < 30 || hz > 144)
            throw new IllegalArgumentException("Experimental producerHz must be 30..144");
        if (hz != 60 && !Boolean.getBoolean("cbn.development"))
            throw new IllegalArgumentException(
                "Non-default GPU pacing requires -Dcbn.development=true");
        return 1_000_000_000L / hz;
    }

    private record Resize(ViewSize size, double scale) {}

    /**
     * Argument checks and the reservation run on the caller's thread, so bad input or a second
     * view fails synchronously. Creation runs on the executor, where a close that arrived first
     * goes straight to retire, and a creation failure fails ready and closes.
     */
    GpuBrowser(Path gameDirectory, ViewSize size, double scale, AssetDocument document) {
        Objects.requireNonNull(gameDirectory);
        Objects.requireNonNull(document);
        validate(size, scale);
        if (!RESERVED.compareAndSet(false, true))
            throw new IllegalStateException(
                "One experimental GPU view at a time; wait for stopped before reopening");
        AsyncBrowser.ownerExecutor().execute(() -> {
            try {
                if (closed) { retire(); return; }
                view = BrowserView.gpu(gameDirectory, size, document);
                view.resize(size, scale);
                frame();
            } catch (Throwable failure) { fail(failure); }
        });
    }

    /**
     * Caps each axis at 2048 and the area at 2,097,152 pixels, computing the product in long: 2048
     * by 1024 passes, 2048 by 1025 does not. Scale must be finite and between 0.1 and 8.
     */
    private static void validate(ViewSize size, double scale) {
        Objects.requireNonNull(size);
        if (size.width() > 2048 || size.height() > 2048
                || (long) size.width() * size.height() > 2_097_152
                || !Double.isFinite(scale) || scale < .1 || scale > 8)
            throw new IllegalArgumentException(
                "GPU physical view cap: 2048 axes, 2097152 pixels; no silent resolution reduction");
    }

    private void consumer() {
        if (Thread.currentThread() != consumer)
            throw new IllegalStateException("GPU host API belongs to its creating consumer thread");
    }

    /**
     * One producer cycle on the executor. It schedules the next cycle only at its end, so a
     * failure returns early and ends the loop.
     */
    private void frame() {
        if (closed) { retire(); return; }
        long started = System.nanoTime();
        long late = pacer.wakeLate(started);
        long inputDone = 0;
        long tickDone = 0;
        boolean advanced = false;
        try {
            // Geometry and visibility are applied before queued input runs, so that input sees the
            // current state.
            Resize change = resize.getAndSet(null);
            if (change != null) view.resize(change.size, change.scale);
            Boolean show = visibility.getAndSet(null);
            if (show != null) view.hidden(!show);
            pumpBridge();
            // The cap of 256 keeps a steady stream of input from holding off the tick.
            for (int i = 0; i < 256; i++) {
                Consumer<BrowserView> next = input.poll();
                if (next == null) break;
                next.accept(view);
            }
            if (metricsEnabled) inputDone = System.nanoTime();
            advanced = view.gpuTick();
            if (metricsEnabled) tickDone = System.nanoTime();
            // A second pump after the tick hands the view any bindings merged meanwhile and drains
            // callbacks again within the same frame.
            pumpBridge();
            // Called every frame; completing an already-done future has no effect, so only the
            // first ready frame counts.
            if (view.documentReady()) ready.complete(null);
        } catch (Throwable throwable) { fail(throwable); return; }

        long finished = System.nanoTime();
        // A hidden view runs at about 30 Hz (33,333,333 ns), whatever rate is configured.
        long period = hidden ? 33_333_333 : visiblePeriod;
        long delay = pacer.next(
            started,
            finished,
            period,
            !hidden,
            advanced);
        // True when the pacer restarted its deadline on this call; it is counted as a deadline
        // reset.
        boolean reset = pacer.reset();
        if (metricsEnabled) {
            cycles++;
            if (advanced) this.advanced++;
            else blocked++;
            // Input time runs from start through resize, visibility, the first pump and the input
            // drain; tick time is gpuTick alone; bridge time covers the second pump and the ready
            // check.
            inputNanos += inputDone - started;
            long work = tickDone - inputDone;
            tickNanos += work;
            bridgeNanos += finished - tickDone;
            wakeLateNanos += late;
            maxTickNanos = Math.max(maxTickNanos, work);
            maxWakeLateNanos = Math.max(maxWakeLateNanos, late);
            if (reset) deadlineResets++;
            producerStats = new ProducerStats(
                cycles,
                this.advanced,
                blocked,
                inputNanos,
                tickNanos,
                bridgeNanos,
                wakeLateNanos,
                maxTickNanos,
                maxWakeLateNanos,
                deadlineResets);
        }
        // task holds the pending frame so close can cancel it.
        task = AsyncBrowser.ownerExecutor().schedule(
            this::frame,
            delay,
            TimeUnit.NANOSECONDS);
    }

    /**
     * Records the error, fails ready if it is not already complete, then closes, which retires the
     * view on the executor.
     */
    private void fail(Throwable throwable) {
        failure = throwable;
        ready.completeExceptionally(throwable);
        close();
    }

    public CompletableFuture<Void> ready() { return ready; }
    public CompletableFuture<Void> stopped() { return stopped; }
    public Throwable failure() { return failure; }

    /**
     * Validation happens on the caller's thread so bad sizes throw at once; the view is resized on
     * the next frame.
     */
    public void resize(ViewSize size, double scale) {
        consumer();
        validate(size, scale);
        if (!closed) resize.set(new Resize(size, scale));
    }

    /**
     * hidden and callback suspension change at once on the consumer thread, while the view's own
     * hidden state follows on the next frame.
     */
    public void visible(boolean visible) {
        consumer();
        if (closed) return;
        hidden = !visible;
        callbacks.suspended(!visible);
        visibility.set(visible);
    }

    /**
     * Marks the bridge live, so frames start installing capabilities and draining callbacks once
     * the view reports bridgeReady.
     */
    public NativeCallbacks callbacks() {
        consumer();
        if (closed) throw new IllegalStateException("GPU browser closed");
        liveBridge = true;
        return callbacks;
    }

    /**
     * Returns false when closed, or when merge throws IllegalArgumentException; in that case the
     * earlier pending patch is kept. Accepted patches accumulate until a visible frame takes them.
     */
    public boolean bindings(BindingPatch patch) {
        consumer();
        Objects.requireNonNull(patch);
        synchronized (bindingLock) {
            if (closed) return false;
            try {
                pendingBindings = pendingBindings == null ? patch : pendingBindings.merge(patch);
            } catch (IllegalArgumentException saturated) { return false; }
            liveBridge = true;
            return true;
        }
    }

    /**
     * Capabilities are installed even while hidden, but bindings and callback draining wait for a
     * visible frame, so patches keep merging while the view is hidden.
     */
    private void pumpBridge() {
        if (!liveBridge || !view.bridgeReady()) return;
        List<NativeCallbacks.Capability> next = callbacks.capabilities();
        if (next != installedCapabilities) {
            view.callbackCapabilities(next);
            installedCapabilities = next;
        }
        if (hidden) return;

        BindingPatch patch;
        // The patch is taken and cleared under the lock, so a patch merged at the same moment is
        // left for the next frame instead of being lost.
        synchronized (bindingLock) { patch = pendingBindings; pendingBindings = null; }
        if (patch != null) view.bindings(patch);
        view.drainCallbacks(callbacks);
    }

    public CompletableFuture<String> dispatchEvent(String name, String detailJson) {
        return evaluate(JavaScriptEvent.dispatch(name, detailJson));
    }

    /**
     * Null while closed or hidden; GpuFrontLease.tryClaim can also return null when no front is
     * available.
     */
    public GpuFrontLease tryClaim() {
        consumer();
        return closed || hidden ? null : GpuFrontLease.tryClaim();
    }

    /**
     * Throws instead of blocking or dropping when the browser is closed or the mailbox already
     * holds 256 actions.
     */
    private void submit(Consumer<BrowserView> action) {
        consumer();
        if (closed) throw new IllegalStateException("GPU browser closed");
        if (!input.offer(action)) throw new IllegalStateException(
            "GPU input mailbox full; retain/retry rejected input");
    }

    /**
     * Input sent while hidden is dropped without error.
     */
    public void mouse(int kind, int x, int y, int buttons) {
        consumer();
        if (!hidden) submit(view -> view.mouse(kind, x, y, buttons));
    }

    public void scroll(int dx, int dy) {
        consumer();
        if (!hidden) submit(view -> view.scroll(dx, dy));
    }

    public void key(int kind, int code, int modifiers, String text) {
        consumer();
        Objects.requireNonNull(text);
        if (!hidden) submit(view -> view.key(kind, code, modifiers, text));
    }

    public void focus(boolean focused) {
        consumer();
        if (!hidden) submit(view -> view.focus(focused));
    }

    /**
     * The thread is checked only inside submit, and that failure is caught, so a call from another
     * thread yields a failed future instead of an exception. Scripts over 1,048,576 characters
     * throw directly. The queued action skips a future already completed, for example one failed
     * by close.
     */
    public CompletableFuture<String> evaluate(String script) {
        Objects.requireNonNull(script);
        if (script.length() > 1_048_576) throw new IllegalArgumentException("Script exceeds bound");
        CompletableFuture<String> result = new CompletableFuture<>();
        evaluations.add(result);
        result.whenComplete((ignored, err) -> evaluations.remove(result));
        try {
            submit(view -> {
                if (result.isDone()) return;
                try { result.complete(view.evaluate(script)); }
                catch (Throwable failure) { result.completeExceptionally(failure); }
            });
        } catch (RuntimeException failure) { result.completeExceptionally(failure); }
        return result;
    }

    /** Owner-thread diagnostic; never invokes JavaScript. */
    public CompletableFuture<String> nativeStatus() {
        // Unlike evaluate, a call from another thread throws before any future exists.
        consumer();
        CompletableFuture<String> result = new CompletableFuture<>();
        evaluations.add(result);
        result.whenComplete((ignored, err) -> evaluations.remove(result));
        try {
            submit(view -> result.complete(
                new String(NativeGpuBridge.status(), StandardCharsets.UTF_8)));
        } catch (RuntimeException failure) { result.completeExceptionally(failure); }
        return result;
    }

    /**
     * Runs on the executor and retries every 2 ms until tryClose succeeds. Then it clears queued
     * state and releases the reservation, and only after that completes stopped.
     */
    private void retire() {
        // Makes repeat calls harmless, for example when both a frame and the close task reach
        // retire.
        if (stopped.isDone()) return;
        try {
            if (view != null && !view.tryClose()) {
                task = AsyncBrowser.ownerExecutor().schedule(
                    this::retire, 2, TimeUnit.MILLISECONDS);
                return;
            }
            view = null;
            input.clear();
            resize.set(null);
            visibility.set(null);
            // Released before stopped completes, so code waiting on stopped can construct a new
            // browser.
            RESERVED.set(false);
            stopped.complete(null);
        } catch (Throwable failure) { this.failure = failure; stopped.completeExceptionally(failure); }
    }

    /**
     * The closed flag makes repeat calls no-ops. Futures are failed here so waiters learn of the
     * closure without waiting for the executor; cancelling the frame and retiring happen on the
     * executor, where the view lives.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        callbacks.close();
        synchronized (bindingLock) { pendingBindings = null; }
        ready.completeExceptionally(new IllegalStateException("GPU browser closed"));
        evaluations.forEach(f -> f.completeExceptionally(
            new IllegalStateException("GPU browser closed")));
        AsyncBrowser.ownerExecutor().execute(() -> {
            // cancel(false) lets a running frame finish; that frame schedules one more cycle,
            // which sees closed and calls retire.
            if (task != null) task.cancel(false);
            retire();
        });
    }
}
