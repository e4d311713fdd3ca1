/*
 * Runs an offscreen browser view whose native objects are created, pumped, painted and closed only
 * by tasks on one shared daemon scheduled executor, while client threads reach it through bounded
 * queues, an atomic resize slot and volatile flags. Input, evaluation and media requests become
 * actions in the input queue; submit wakes the owner thread, whose self-rescheduling frame()
 * drains input, hands the page one state string, pumps bindings and media, paints into a working
 * buffer and publishes changed rows into a published buffer under frameLock. Consumers call
 * copySurface, which copies only the region changed since their last copy. hideWarm and show,
 * called on the creating thread, bump an epoch so stale owner tasks give up, and hidden views park
 * in a static map bounded by count and bytes that evicts the oldest. close() fails pending futures
 * at once and queues native teardown, after which stopped completes.
 */
package com.melmetor.browser;

import com.melmetor.core.BindingPatch;
import com.melmetor.core.InputRouting;
import com.melmetor.core.JavaScriptEvent;
import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.PixelRect;
import com.melmetor.core.ViewLifetime;
import com.melmetor.core.ViewSize;

import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Single renderer-owned browser.
 *
 * <p>The browser view is created, painted, and closed on one shared renderer thread.
 */
public final class AsyncBrowser implements AutoCloseable {
    // Checked on the client thread; not a cross-thread synchronization point.
    private final Thread hostThread = Thread.currentThread();
    /**
     * Eviction in park runs while the map already holds this many entries, so after a put at most
     * two browsers are parked at once.
     */
    private static final int MAX_WARM_VIEWS = 2;
    private static final long MAX_WARM_BYTES = 128L * 1024 * 1024;
    /**
     * Insertion-ordered map from parked browser to its byte reservation, read and written only by
     * tasks on OWNER. Because park removes and re-puts its own entry, the first key is always the
     * longest-parked browser, which eviction closes first.
     */
    private static final LinkedHashMap<AsyncBrowser, Long> WARM = new LinkedHashMap<>();
    private volatile ViewLifetime lifetime = ViewLifetime.VISIBLE;
    /**
     * Bumped by hideWarm, show and close. Owner tasks capture the value when queued and quit if it
     * moved, so the latest transition wins: hideWarm captures 5, show bumps to 6 before park runs,
     * park sees 5 != 6 and completes its future with false.
     */
    private final AtomicLong lifetimeEpoch = new AtomicLong();
    /**
     * Unfinished lifetime futures, kept so close() can complete each with false; transition()
     * removes a future as soon as it completes.
     */
    private final Set<CompletableFuture<Boolean>> transitions = ConcurrentHashMap.newKeySet();
    private final Set<CompletableFuture<String>> evaluations = ConcurrentHashMap.newKeySet();
    /**
     * Owner-thread flag set by park and cleared by show; while true, frame() returns without
     * rescheduling and submit applies input without painting.
     */
    private boolean parkedNative;
    /**
     * Lets frame() unhide the native view once, on the first frame after the document is ready.
     */
    private boolean lifetimeInstalled;
    /**
     * Retention timer from park that closes the browser if no newer transition happened; cancelled
     * by show, a later park and close.
     */
    private ScheduledFuture<?> expiry;

    public ViewLifetime lifetime() { return lifetime; }

    /**
     * Sets lifetime at once, so mouse, scroll and key stop queuing and pollCommands returns null,
     * then parks on the owner thread. The future is true once parked, false when closed,
     * superseded or over the byte budget, and exceptional when readiness times out.
     */
    public CompletableFuture<Boolean> hideWarm(Duration retention) {
        hostThread();
        Objects.requireNonNull(retention);
        // Retention must lie in (0, 30 s]: Duration.ofSeconds(30) passes, while zero, negative
        // values or 30.001 s throw.
        if (retention.isNegative() || retention.isZero() || retention.compareTo(Duration.ofSeconds(30)) > 0) {
            throw new IllegalArgumentException("Warm retention must be >0 and <=30 seconds");
        }
        if (closed) return CompletableFuture.completedFuture(false);
        lifetime = ViewLifetime.HIDDEN_WARM; callbacks.suspended(true);
        // Drops page commands already drained but not yet polled, since pollCommands would not
        // hand them out while hidden.
        commands.clear();
        var controller = inputController; // Copy for a single atomic read.
        if (controller != null) controller.visibilityChanged();
        var epoch = lifetimeEpoch.incrementAndGet();
        var result = transition();
        // park gives the view 10 seconds to load its document and publish a first frame before
        // failing.
        var deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        OWNER.execute(() -> park(epoch, deadline, retention.toNanos(), result));
        return result;
    }

    /**
     * Hides with the longest allowed retention of 30 seconds.
     */
    public CompletableFuture<Boolean> prewarm() {
        return hideWarm(Duration.ofSeconds(30));
    }

    /**
     * Returns true at once when already visible. Otherwise the owner task leaves the warm map,
     * cancels the expiry timer, drains and discards page-side commands, unhides, forces one full
     * paint and runs frame() directly, which then keeps rescheduling because parkedNative is
     * false.
     */
    public CompletableFuture<Boolean> show() {
        hostThread();
        if (closed) return CompletableFuture.completedFuture(false);
        if (lifetime == ViewLifetime.VISIBLE) return CompletableFuture.completedFuture(true);
        lifetime = ViewLifetime.VISIBLE; callbacks.suspended(false);
        var epoch = lifetimeEpoch.incrementAndGet();
        var result = transition();
        OWNER.execute(() -> {
            if (closed || epoch != lifetimeEpoch.get()) { result.complete(false); return; }
            try {
                WARM.remove(this);
                if (expiry != null) { expiry.cancel(false); expiry = null; }
                view.evaluate("window.CBN && typeof CBN.drain==='function' && CBN.drain()");
                commands.clear(); // show() wins over work queued while hidden.
                view.hidden(false); parkedNative = false; forceFrames = 1;
                // Zero makes pumpMedia sample page visibility on the very next frame, undoing the
                // hidden state park gave every stream. A frame scheduled before parking is
                // cancelled so the direct call below is not followed by a duplicate.
                nextMediaVisibility = 0; if (task != null) task.cancel(false);
                frame();
                result.complete(!closed);
            } catch (Throwable e) { result.completeExceptionally(e); fail(e); }
        });
        var controller = inputController; // Copy for a single atomic read.
        if (controller != null) controller.visibilityChanged();
        return result;
    }

    /**
     * Registers the future for close() and unregisters it on completion, so close only touches
     * futures still pending.
     */
    private CompletableFuture<Boolean> transition() {
        var f = new CompletableFuture<Boolean>();
        transitions.add(f); f.whenComplete((v,e)->transitions.remove(f));
        return f;
    }

    /**
     * Lifetime changes must come from the thread that built this object; any other thread gets an
     * IllegalStateException.
     */
    private void hostThread() {
        if (Thread.currentThread() != hostThread) throw new IllegalStateException(
                "Change view lifetime on its creating game thread");
    }

    /**
     * Retries every 16 ms until the view exists, its document is ready and a frame has been
     * published; past the deadline it throws, which fails the future and closes the browser. Then
     * it applies queued input, reserves bytes, evicts older parked views and hides the native
     * view.
     */
    private void park(long epoch, long deadline, long retention,
                       CompletableFuture<Boolean> result) {
        if (closed || epoch != lifetimeEpoch.get()) { result.complete(false); return; }
        try {
            if (view == null || !view.documentReady() || frameSize() == null) {
                if (System.nanoTime() > deadline) throw new IllegalStateException(
                        "CBN prewarm timed out before document/frame readiness");
                OWNER.schedule(() -> park(epoch, deadline, retention, result), 16, TimeUnit.MILLISECONDS);
                return;
            }
            // Apply input accepted before parking.
            for (int drained = 0; drained < 256; drained++) {
                // Input accepted before parking is applied now, at most 256 actions, because
                // frame() will not run again until show.
                var action = input.poll(); if (action == null) break; action.accept(view);
            }
            // Reservation is a 32 MiB base plus texture bytes, one frame of RGBA and both buffer
            // capacities. For 1920×1080 (8,294,400 bytes, buffers rounded to 8 MiB each) that is
            // 33,554,432 + 8,294,400 + 2 × 8,388,608 = 58,626,048 bytes plus textures.
            var reservation = 32L*1024*1024 + textures.estimatedBytes() + size.rgbaBytes()
                    + (working == null ? 0 : working.capacity());
            synchronized (frameLock) {
                reservation += published == null ? 0L : published.capacity();
            }
            // Removing this entry first keeps a re-park from counting its own old reservation
            // against the budget.
            WARM.remove(this);
            // A single view over the 128 MiB budget is closed instead of parked.
            if (reservation > MAX_WARM_BYTES) { close(); result.complete(false); return; }
            // Two 58.6 MB views fit together (117 MB under 134,217,728 bytes); a third park evicts
            // the oldest because the map already holds two.
            while (!WARM.isEmpty() && (WARM.size() >= MAX_WARM_VIEWS
                    || WARM.values().stream().mapToLong(Long::longValue).sum() + reservation > MAX_WARM_BYTES)) {
                // close() only queues its own removal from WARM as a later task, so the entry is
                // removed here or this loop would never end.
                var oldest = WARM.keySet().iterator().next(); WARM.remove(oldest); oldest.close();
            }
            // Hiding, clearing commands, hiding every media stream and dropping the frame task
            // together stop all per-frame work while parked.
            view.hidden(true); parkedNative = true; commands.clear();
            media.values().forEach(m -> m.visible(false));
            if (task != null) { task.cancel(false); task = null; }
            WARM.put(this, reservation);
            if (expiry != null) expiry.cancel(false);
            // The epoch check keeps a timer from an older park from closing a browser that was
            // shown or parked again.
            expiry = OWNER.schedule(() -> {
                if (epoch == lifetimeEpoch.get() && !closed) { WARM.remove(this); close(); }
            }, retention, TimeUnit.NANOSECONDS);
            result.complete(true);
        } catch (Throwable e) { result.completeExceptionally(e); fail(e); }
    }

    /** Monotonic render revision; incremented after a complete publish. */
    public long frameRevision() { synchronized (frameLock) { return revision; } }

    // One daemon thread owns every native browser object.
    private static final ScheduledExecutorService OWNER = Executors.newSingleThreadScheduledExecutor(r -> {
        // A daemon thread does not keep the JVM alive for renderer work.
        var t = new Thread(r, "CBN browser renderer"); t.setDaemon(true); return t; });
    /**
     * About 33.3 ms between idle frames (30 per second), against 16.67 ms (60 per second) during
     * the 500 ms after each submitted input.
     */
    private static final long IDLE_NANOS = 1_000_000_000L / 30;
    private static final long ACTIVE_NANOS = 16_666_667L;
    private static final long INTERACTIVE_WINDOW_NANOS = 500_000_000L;
    /**
     * A wake arriving within 3 ms of the last frame start skips the extra frame.
     */
    private static final long WAKE_COALESCE_NANOS = 3_000_000;

    static ScheduledExecutorService ownerExecutor() { return OWNER; }

    private record Resize(ViewSize size, double scale) {}

    /**
     * Bounded mailboxes: an overflowing input queue fails the browser in submit, a full commands
     * queue makes drainCommands throw, and a full state queue makes state() throw.
     */
    private final ArrayBlockingQueue<Consumer<BrowserView>> input = new ArrayBlockingQueue<>(256);
    private final ArrayBlockingQueue<String> commands = new ArrayBlockingQueue<>(64);
    private final ArrayBlockingQueue<String> state = new ArrayBlockingQueue<>(2);
    /**
     * Holds only the newest resize; frame() takes it with getAndSet, so several resizes between
     * frames collapse into the last one.
     */
    private final AtomicReference<Resize> resize =
            new AtomicReference<>();
    private final NativeCallbacks callbacks = new NativeCallbacks();
    /** Texture slots, presented only while the view is visible. */
    private final TextureSlots textures = new TextureSlots(() -> lifetime == ViewLifetime.VISIBLE);

    public TextureSlots textures() { return textures; }

    /** Native viewport placements, captured only while the view is visible. */
    private final NativeViewports nativeViewports = new NativeViewports(() -> lifetime == ViewLifetime.VISIBLE);
    /**
     * Compared by reference, so pumpBridge reinstalls capabilities only when callbacks returns a
     * different list instance.
     */
    private List<NativeCallbacks.Capability> installedCapabilities;

    public NativeViewports nativeViewports() { return nativeViewports; }
    /**
     * Guards pendingBindings, which client threads merge into and pumpBridge takes on the owner
     * thread.
     */
    private final Object bindingLock = new Object();
    private BindingPatch pendingBindings;
    /**
     * pumpBridge does nothing until callbacks() or bindings() has been used once.
     */
    private volatile boolean liveBridge;
    private volatile BrowserInput inputController;

    /** Attaches the single input controller for this browser. */
    public synchronized BrowserInput inputController(
            Consumer<InputRouting.Control> releaseGame) {
        // The method is synchronized, so two threads cannot both pass this check and attach two
        // controllers.
        if (inputController != null) throw new IllegalStateException(
                "A CBN input controller is already attached");
        if (closed) throw new IllegalStateException("Browser closed");
        inputController = new BrowserInput(this, Objects.requireNonNull(releaseGame));
        return inputController;
    }

    boolean isClosed() { return closed; }

    /** Queues input on behalf of the input controller. */
    void submitInput(Consumer<BrowserView> action) { submit(action); }

    /**
     * Guards every published-frame field shared between publish on the owner thread and
     * copySurface on the consumer thread.
     */
    private final Object frameLock = new Object();
    /**
     * Completed once owner-side teardown ends, or straight away if close() ran before the view was
     * built.
     */
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private final boolean premultiplied;
    private volatile boolean closed;
    private volatile Throwable failure;

    /**
     * view, task, size and working are used only on the owner thread.
     */
    private BrowserView view;
    private ScheduledFuture<?> task;
    private ViewSize size;
    private ViewSize publishedSize;
    private ByteBuffer working;
    private ByteBuffer published;
    private PixelRect changed; // Guarded by frameLock; region changed since the last copy.
    private long revision; // Incremented on every publish.
    /**
     * copySurface returns null while this equals revision, meaning nothing was published since the
     * last copy.
     */
    private long consumed; // Revision last copied out.
    private double deviceScale = 1; // Candidate scale for the staged frame.
    private double publishedScale = 1; // Scale paired with the latest completed frame.
    /**
     * frame() compares fresh placements against this list to detect viewport-only changes.
     */
    private List<NativeViewports.Placement> publishedViewports = List.of();
    public record SurfaceFrame(long revision, ViewSize size, PixelRect changed, double deviceScale,
                                List<NativeViewports.Placement> viewports) {
        /**
         * List.copyOf stores an unmodifiable list, so later changes to the caller's list do not
         * reach the frame.
         */
        public SurfaceFrame { viewports = List.copyOf(viewports); }
    }
    /**
     * Number of published frames still painted in forced mode; allocate sets 4, show sets 1, and
     * only a publish decrements it.
     */
    private int forceFrames = 4;
    /**
     * Becomes true once typeof window.CBN is "object"; until then frame() sends no state and
     * pumpMedia does nothing.
     */
    private boolean pageReady;
    private volatile long lastPaintNanos;
    private volatile long lastFrameStart;
    /**
     * Keeps at most one wake task queued on OWNER however many inputs arrive.
     */
    private final AtomicBoolean wakeQueued = new AtomicBoolean();
    private volatile long interactiveUntil;
    /**
     * The three media maps are touched only by owner-thread actions, pumpMedia and close's
     * teardown.
     */
    private final Map<String, SharedAnimatedMedia.Lease> media = new HashMap<>();
    private final Map<String, AnimatedMedia.Request> mediaRequests = new HashMap<>();
    private final Map<String, String> mediaStatus = new HashMap<>();
    /**
     * Next nanoTime at which pumpMedia samples page visibility again.
     */
    private long nextMediaVisibility;
    private volatile long mediaFrames;
    private volatile long lastMediaNanos;
    private volatile long lastFrameNanos;
    public long mediaFrames() { return mediaFrames; }
    public long lastMediaNanos() { return lastMediaNanos; }
    public long lastFrameNanos() { return lastFrameNanos; }

    /**
     * Handing out the callbacks marks the bridge live so pumpBridge starts draining them.
     */
    public NativeCallbacks callbacks() { liveBridge = true; return callbacks; }

    /** Merges bindings to install once the page bridge is ready; false when closed or full. */
    public boolean bindings(BindingPatch patch) {
        Objects.requireNonNull(patch);
        synchronized (bindingLock) {
            if (closed) return false;
            // A merge that rejects the patch as too large returns false and leaves the earlier
            // pending patch in place.
            try { pendingBindings = pendingBindings == null ? patch : pendingBindings.merge(patch); }
            catch (IllegalArgumentException full) { return false; }
            liveBridge = true; return true;
        }
    }

    /**
     * Installs changed capabilities, takes and clears the pending patch under the lock, applies it
     * outside the lock, then drains page callbacks.
     */
    private void pumpBridge() {
        if (!liveBridge || !view.bridgeReady()) return;
        var next = callbacks.capabilities();
        if (installedCapabilities != next) { view.callbackCapabilities(next); installedCapabilities = next; }
        BindingPatch patch;
        synchronized (bindingLock) { patch = pendingBindings; pendingBindings = null; }
        if (patch != null) view.bindings(patch);
        view.drainCallbacks(callbacks);
    }

    /** Request up to five animated slots; omitted slots are stopped on the owner. */
    public void media(Map<String, AnimatedMedia.Request> requests) {
        // At most five slots, each 1 to 64 characters of lowercase letters, digits, underscore or
        // hyphen and not starting with cbntex-. So "hud_1" passes and "HUD" fails; such keys can
        // be spliced into the quoted JavaScript in pumpMedia.
        if (requests.size() > 5 || requests.keySet().stream().anyMatch(
                key -> !key.matches("[a-z0-9_-]{1,64}") || key.startsWith("cbntex-")))
            throw new IllegalArgumentException("Invalid media slots");
        // Map.copyOf snapshots the requests, so the queued action ignores later changes by the
        // caller.
        var copy = Map.copyOf(requests);
        submit(v -> {
            // Iterates a copy of the keys because entries are removed inside the loop. A slot
            // whose request changed or vanished is closed and reported inactive, and a changed one
            // is reacquired below.
            for (String key : new ArrayList<>(media.keySet())) {
                if (!Objects.equals(copy.get(key), mediaRequests.get(key))) {
                    media.remove(key).close();
                    mediaStatus.remove(key);
                    v.dispatchEvent("cbn.media", "{\"slot\":\"" + key
                            + "\",\"status\":\"\",\"active\":false}");
                }
            }
            copy.forEach((key, request) -> {
                if (!media.containsKey(key)) {
                    var stream = SharedAnimatedMedia.acquire(request);
                    // A stream acquired while parked starts hidden, matching the streams park
                    // already hid.
                    if (parkedNative) stream.visible(false);
                    media.put(key, stream);
                }
            });
            mediaRequests.clear(); mediaRequests.putAll(copy);
        });
    }

    /**
     * Runs with the frame's start time. When sampling at 1.00 s, the next sample is due at 1.20 s,
     * so frames in between reuse the last visibility.
     */
    private void pumpMedia(long now) {
        if (!pageReady) return;
        boolean samplePage = now >= nextMediaVisibility;
        if (samplePage) nextMediaVisibility = now + 200_000_000L;
        for (var entry : media.entrySet()) {
            String key = entry.getKey(); var stream = entry.getValue();
            // Page visibility is sampled at most every 200 ms.
            if (samplePage) stream.visible("true".equals(view.evaluate(
                    "!!(window.CBN&&CBN.mediaVisible&&CBN.mediaVisible('" + key + "'))")));
            String status = stream.status();
            // put returns the previous status; the event fires when it differs, including the
            // first time a slot reports.
            if (!status.equals(mediaStatus.put(key, status)))
                view.evaluate("window.dispatchEvent(new CustomEvent('cbn.media',{detail:{slot:'"
                        + key + "',active:true,status:" + JavaScriptEvent.quote(status) + "}}))");
            // Counts only calls where the stream presented a frame into the view.
            if (stream.present(view, key)) mediaFrames++;
        }
    }

    public AsyncBrowser(Path gameDirectory, ViewSize size, double scale, String html) {
        this(gameDirectory, size, scale, html, false);
    }

    public AsyncBrowser(Path gameDirectory, ViewSize initial, double scale, String html,
                        boolean premultiplied) {
        this(gameDirectory, initial, scale, html, null, premultiplied);
    }

    public AsyncBrowser(Path gameDirectory, ViewSize size, double scale,
                        AssetDocument document, boolean premultiplied) {
        this(gameDirectory, size, scale, null, Objects.requireNonNull(document), premultiplied);
    }

    /**
     * The view is built later on the owner thread, so this returns before it exists; until then
     * park keeps retrying and submit's wake leaves queued input for the first frame.
     */
    private AsyncBrowser(Path gameDirectory, ViewSize initial, double scale,
                         String html, AssetDocument document, boolean premultiplied) {
        this.premultiplied = premultiplied;
        OWNER.execute(() -> {
            // CompletableFuture ignores the second completion from close's own teardown task.
            if (closed) { stopped.complete(null); return; }
            try {
                view = document == null ? new BrowserView(gameDirectory, initial, html)
                                         : new BrowserView(gameDirectory, initial, document);
                allocate(initial, scale);
                task = OWNER.schedule(this::frame, 0, TimeUnit.MILLISECONDS);
            } catch (Throwable ex) { fail(ex); }
        });
    }

    /**
     * Grows the working buffer only when it is too small, rounded by capacity(), and forces the
     * next four published frames to paint in full.
     */
    private void allocate(ViewSize next, double scale) {
        view.resize(next, scale);
        size = next;
        deviceScale = scale;
        if (working == null || working.capacity() < next.rgbaBytes())
            working = ByteBuffer.allocateDirect(capacity(next.rgbaBytes()));
        forceFrames = 4;
    }

    // Set -Dcbn.trace=true to print the per-frame stage breakdown to stderr.
    private static final boolean TRACE = Boolean.getBoolean("cbn.trace");

    /**
     * One owner-thread frame: apply resize and input, send state, update and pump the view, paint
     * and publish, then reschedule in finally.
     */
    private void frame() {
        if (closed || parkedNative) return;
        long frameStart = System.nanoTime();
        // Zero on the first frame, which has no earlier start to measure from.
        long sinceLast = lastFrameStart == 0 ? 0 : frameStart - lastFrameStart;
        lastFrameStart = frameStart;
        try {
            var next = resize.getAndSet(null);
            if (next != null) allocate(next.size(), next.scale());

            // Apply queued input before native CEF pumping when possible.
            int inputs = 0;
            // At most 256 actions per frame, so a flood of input cannot stall painting.
            for (int drained = 0; drained < 256; drained++) {
                var action = input.poll();
                if (action == null) break;
                action.accept(view);
                inputs++;
            }
            long afterInput = System.nanoTime();

            // At most one state transfer per frame, once the page is ready.
            String nextState = pageReady ? state.poll() : null;
            // The state string is pasted in as a JavaScript argument, so it must be a valid
            // expression such as JSON.
            if (nextState != null) view.evaluate("window.CBN && window.CBN.receive(" + nextState + ")");
            long afterState = System.nanoTime();

            view.update();
            if (!lifetimeInstalled && view.documentReady()) {
                view.hidden(false);
                lifetimeInstalled = true;
            }
            pumpBridge();
            textures.present(view);
            var inputHost = inputController; if (inputHost != null) inputHost.refreshOnBrowserThread(view);
            long afterUpdate = System.nanoTime();
            // Commands are drained here and again after paint, so those the page queues in either
            // half reach the queue within the same frame.
            drainCommands(); long mediaStart = System.nanoTime(); pumpMedia(frameStart);
            lastMediaNanos = System.nanoTime() - mediaStart;

            long start = System.nanoTime();
            // The buffer is limited to the current size's bytes; paint returns the changed
            // rectangle or null when nothing changed.
            var region = view.paint(working.clear().limit(size.rgbaBytes()),
                    forceFrames > 0, premultiplied);
            var placements = nativeViewports.capture(view);
            // When only viewport placements changed, a 1×1 region is published so the revision
            // moves and consumers receive the new placements.
            if (region == null && !placements.equals(publishedViewports)) {
                region = new PixelRect(0, 0, 1, 1);
            }
            if (region != null) {
                publish(region, placements);
                if (forceFrames > 0) forceFrames--;
            }
            lastPaintNanos = System.nanoTime() - start;
            if (!pageReady) pageReady = "object".equals(view.evaluate("typeof window.CBN"));
            drainCommands();

            if (TRACE) System.err.printf(
                    "[CBN trace] gap %.1f | inputs %d %.2f | state %s %.2f | update %.2f | drain %.2f | paint %.2f %s | total %.2f%n",
                    sinceLast / 1e6, inputs, (afterInput - frameStart) / 1e6,
                    nextState == null ? "-" : "+", (afterState - afterInput) / 1e6,
                    (afterUpdate - afterState) / 1e6, (start - afterUpdate) / 1e6,
                    lastPaintNanos / 1e6,
                    region == null ? "-" : region.width() + "x" + region.height() + "@"
                            + region.x() + "," + region.y(),
                    (System.nanoTime() - frameStart) / 1e6);
        } catch (Throwable ex) { fail(ex); }
        finally {
            // Schedules the next frame at the budget minus time spent, at least 1 ms: a 5 ms idle
            // frame waits 28.3 ms, a 40 ms frame waits 1 ms.
            lastFrameNanos = System.nanoTime() - frameStart;
            // A closed or parked browser is not rescheduled; show restarts the loop.
            if (!closed && !parkedNative) {
                long budget = System.nanoTime() < interactiveUntil ? ACTIVE_NANOS : IDLE_NANOS;
                task = OWNER.schedule(this::frame, Math.max(1_000_000,
                        budget - (System.nanoTime() - frameStart)), TimeUnit.NANOSECONDS);
            }
        }
    }

    /**
     * Copies in full when the buffer is missing or too small, the size changed or the region
     * covers the frame; otherwise it copies only the region's rows. Changes merge into changed
     * until a consumer copies, so skipped revisions lose no pixels.
     */
    private void publish(PixelRect region, List<NativeViewports.Placement> placements) {
        int bytes = size.rgbaBytes();
        synchronized (frameLock) {
            boolean full = published == null || published.capacity() < bytes
                    || !size.equals(publishedSize) || region.covers(size);
            if (published == null || published.capacity() < bytes)
                published = ByteBuffer.allocateDirect(capacity(bytes));
            if (full) {
                published.clear().limit(bytes);
                // Absolute bulk put, so neither buffer's position moves.
                published.put(0, working, 0, bytes);
                changed = PixelRect.of(size);
            } else {
                int stride = size.width() * 4;
                int length = region.width() * 4;
                for (int y = region.y(), end = region.bottom(); y < end; y++) {
                    int offset = y * stride + region.x() * 4;
                    // A region at x=10, y=20, 100 pixels wide on a 1920-wide frame copies 400
                    // bytes per row, starting at 20 × 7680 + 40 = 153,640.
                    published.put(offset, working, offset, length);
                }
                changed = region.union(changed);
            }
            publishedSize = size; publishedScale = deviceScale;
            publishedViewports = placements; revision++;
        }
    }

    /**
     * An empty, blank or "[]" batch is ignored; a full queue throws, which frame catches and turns
     * into fail.
     */
    private void drainCommands() {
        var batch = view.evaluate(
                "window.CBN && typeof window.CBN.drain === 'function' ? window.CBN.drain() : '[]'");
        if (!batch.isBlank() && !batch.equals("[]") && !commands.offer(batch))
            throw new IllegalStateException("CBN command consumer is not keeping up");
    }

    /**
     * The failure is recorded before closing, so failure() is already set when stopped completes.
     */
    private void fail(Throwable ex) { failure = ex; close(); }
    /**
     * Rounds up to a whole MiB and caps at 32 MiB; 8,294,400 bytes becomes 8,388,608.
     */
    private static int capacity(int bytes) {
        return Math.min(32 * 1024 * 1024, ((bytes + 1_048_575) / 1_048_576) * 1_048_576);
    }

    /**
     * Does nothing once closed. Each call extends the fast frame rate for 500 ms and queues at
     * most one wake task.
     */
    private void submit(Consumer<BrowserView> action) {
        if (closed) return;
        if (!input.offer(action)) { fail(new IllegalStateException("CBN input queue is full")); return; }
        interactiveUntil = System.nanoTime() + INTERACTIVE_WINDOW_NANOS;
        if (wakeQueued.compareAndSet(false, true)) OWNER.execute(() -> {
            wakeQueued.set(false);
            if (closed || view == null) return;
            // A parked view applies up to 256 actions directly and neither paints nor reschedules.
            if (parkedNative) {
                try {
                    for (int drained = 0; drained < 256; drained++) {
                        var queued = input.poll(); if (queued == null) break; queued.accept(view);
                    }
                } catch (Throwable e) { fail(e); }
                return;
            }
            // Wakes within 3 ms of the last frame start are left to the scheduled frame.
            if (System.nanoTime() - lastFrameStart < WAKE_COALESCE_NANOS) return;
            // The pending frame is cancelled and a frame runs now; it reschedules itself in
            // finally.
            if (task != null) task.cancel(false);
            frame();
        });
    }

    /**
     * Lets callers check for a free state slot, since state() throws when both are taken.
     */
    public boolean acceptsState() { return !closed && state.remainingCapacity() > 0; }
    public void state(String json) {
        if (closed) return;
        if (!state.offer(json)) throw new IllegalStateException("CBN state mailbox full");
    }
    /**
     * Only the newest size is kept; the next frame applies it.
     */
    public void resize(ViewSize size, double deviceScale) {
        if (!closed) resize.set(new Resize(size, deviceScale));
    }
    /**
     * Pointer and key input is dropped unless the view is visible.
     */
    public void mouse(int type, int x, int y, int buttons) {
        if (lifetime == ViewLifetime.VISIBLE) submit(v -> v.mouse(type, x, y, buttons));
    }
    public void scroll(int deltaX, int deltaY) {
        if (lifetime == ViewLifetime.VISIBLE) submit(v -> v.scroll(deltaX, deltaY));
    }
    public void key(int type, int windowsCode, int modifiers, String character) {
        if (lifetime == ViewLifetime.VISIBLE) submit(v -> v.key(type, windowsCode, modifiers, character));
    }
    /**
     * Not gated by lifetime, so it also runs on a parked view. If submit drops the action because
     * the browser closed, close() fails the future through evaluations.
     */
    public CompletableFuture<String> evaluate(String expression) {
        var result = new CompletableFuture<String>();
        // Pending evaluations are tracked so close() can fail every one that has not run.
        evaluations.add(result); result.whenComplete((v,e)->evaluations.remove(result));
        if (closed) { result.completeExceptionally(new IllegalStateException("Browser closed")); return result; }
        submit(v -> {
            try { result.complete(v.evaluate(expression)); }
            catch (Throwable ex) { result.completeExceptionally(ex); }
        });
        return result;
    }

    /** Dispatches a page event with a JSON detail. */
    public CompletableFuture<String> dispatchEvent(String type, String detailJson) {
        return evaluate(JavaScriptEvent.dispatch(type, detailJson));
    }
    /**
     * Returns null while not visible, leaving queued commands in place.
     */
    public String pollCommands() {
        if (lifetime != ViewLifetime.VISIBLE) return null;
        return commands.poll();
    }
    public Throwable failure() { return failure; }
    public long lastPaintNanos() { return lastPaintNanos; }
    public boolean premultiplied() { return premultiplied; }
    /**
     * Forces a full copy; true only when a new frame of the requested size was copied.
     */
    public boolean copyFrame(ViewSize requested, ByteBuffer destination) {
        return copyChanges(requested, destination, true) != null;
    }
    public PixelRect copyChanges(ViewSize requested, ByteBuffer destination, boolean forceFull) {
        var frame = copySurface(requested, destination, forceFull);
        return frame == null ? null : frame.changed();
    }

    /** Copies the changed pixels of the latest frame with its metadata; null when nothing new matches. */
    public SurfaceFrame copySurface(ViewSize requested, ByteBuffer destination, boolean forceFull) {
        // Returns null when nothing is published, nothing is new or the size differs, and consumes
        // nothing in that case. The destination is written at the frame's own offsets, so it must
        // hold a whole frame of the published size.
        synchronized (frameLock) {
            if (published == null || revision == consumed || !requested.equals(publishedSize)) return null;
            var region = forceFull || changed == null ? PixelRect.of(publishedSize) : changed.clamp(publishedSize);
            int bytes = publishedSize.rgbaBytes();
            if (region.covers(publishedSize)) {
                destination.clear().limit(bytes);
                destination.put(0, published, 0, bytes);
            } else {
                int stride = publishedSize.width() * 4;
                int length = region.width() * 4;
                for (int y = region.y(), end = region.bottom(); y < end; y++) {
                    int offset = y * stride + region.x() * 4;
                    destination.put(offset, published, offset, length);
                }
            }
            // Marking the revision consumed and resetting changed makes the next call see only
            // newer publishes.
            consumed = revision;
            changed = null;
            return new SurfaceFrame(revision, publishedSize, region, publishedScale, publishedViewports);
        }
    }
    /**
     * Null until the first publish and again after close.
     */
    public ViewSize frameSize() { synchronized (frameLock) { return publishedSize; } }
    public CompletableFuture<Void> stopped() { return stopped; }

    /**
     * Everything a client thread may be waiting on is settled immediately; native teardown is
     * queued on the owner thread, and its finally clears buffers and completes stopped even if
     * closing the view throws.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        lifetime = ViewLifetime.RELEASED; lifetimeEpoch.incrementAndGet();
        // Each completion removes the future from the set during iteration, which the concurrent
        // set tolerates.
        transitions.forEach(f -> f.complete(false));
        evaluations.forEach(f -> f.completeExceptionally(new IllegalStateException("Browser closed")));
        callbacks.close();
        textures.close(); nativeViewports.close(); synchronized(bindingLock){pendingBindings=null;} // Drop pending bindings before owner cleanup.
        OWNER.execute(() -> {
            try {
                WARM.remove(this);
                if (expiry != null) expiry.cancel(false);
                if (task != null) task.cancel(false);
                media.values().forEach(SharedAnimatedMedia.Lease::close);
                media.clear();
                if (view != null) { view.close(); view = null; }
            }
            finally {
                input.clear(); state.clear(); resize.set(null);
                working = null;
                synchronized (frameLock) {
                    published = null; publishedSize = null; changed = null;
                    publishedViewports = List.of();
                }
                stopped.complete(null);
            }
        });
    }
}
