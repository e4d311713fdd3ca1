/*
 * Runs a one-shot, opt-in benchmark over six showcase profiles, driven by repeated calls to tick
 * and afterGuiDraw, and writes a pretty-printed JSON report after the last profile. afterGuiDraw
 * accepts frames only from a focused, maximized, unobstructed window of fixed size, waits out a
 * warm-up, then records per-frame intervals for a fixed duration and turns them into FPS and
 * percentile figures. tick waits on pending showcase scripts, checks the JS scene snapshots taken
 * at both ends of the interval, runs a physics audit outside the timed window and then advances to
 * the next profile. All state is static and shared by both entry points.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.GpuBrowser;
import com.melmetor.core.BindingPatch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Explicitly enabled, single-run performance measurement. It runs each profile in turn and writes a
 * JSON report after the last one.
 */
public final class CbnGpuBenchmark {

    /**
     * Read once at class load from the boolean system property; start refuses to run when it is
     * false.
     */
    public static final boolean ENABLED = Boolean.getBoolean("cbn.webgpu.benchmark");

    /**
     * COUNTS, DETAIL and NAMES are parallel arrays indexed by stage, giving body count, mesh
     * detail level and profile name. A zero count marks the baseline profile, which hides the
     * overlay and skips scene snapshots and the physics audit.
     */
    private static final int[] COUNTS = {0, 128, 256, 512, 512, 128};
    private static final int[] DETAIL = {1, 1, 2, 3, 4, 1};
    private static final String[] NAMES =
            {
                "game-baseline",
                "physics-128",
                "physics-256-mesh320",
                "physics-512-mesh1280",
                "physics-512-mesh5120",
                "physics-128-repeat"
            };
    /**
     * Four seconds of stable frames, in nanoseconds, must pass before each timed interval may
     * begin.
     */
    private static final long WARMUP = 4_000_000_000L;
    /**
     * Seconds come from the property, default 12, clamped to 10..30 and converted to nanoseconds;
     * a value of 5 gives 10 s and 45 gives 30 s.
     */
    private static final long DURATION = Math.max(10,
            Math.min(30, Integer.getInteger("cbn.webgpu.benchmarkSeconds", 12))) * 1_000_000_000L;
    private static final Logger LOG = LoggerFactory.getLogger("CBN-GPU-Benchmark");
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Holds one result object per completed profile. tick removes the last one when an endpoint
     * check fails, and adds the audit to it afterwards.
     */
    private static final List<JsonObject> results = new ArrayList<>();
    /**
     * Per-frame interval samples for the current timed interval; an interval that needs more than
     * 20,000 samples throws.
     */
    private static final long[] intervals = new long[20_000];
    private static CbnGpuOverlay overlay;
    private static Path output;
    /**
     * Pending showcase evaluations: the profile or audit command, the audit status poll, and the
     * scene and native snapshots taken at the start and end of a timed interval.
     */
    private static CompletableFuture<String> command, audit,
            sceneStart, sceneEnd, nativeStart, nativeEnd;
    private static boolean auditing;
    /**
     * stage is -1 before start and indexes the profile arrays afterwards; n counts samples in
     * intervals; width and height hold the window size fixed when warm-up began.
     */
    private static int stage = -1, n, width, height, focusRejections, sizeRejections;
    /**
     * Nanosecond timestamps and counter baselines; warmStart and timedStart stay zero until
     * warm-up or timing begins, which label and afterGuiDraw use as markers.
     */
    private static long warmStart, last, sinceStage, timedStart, nextDisplay, freshStart,
            repeatedStart, completedStart;
    private static GpuBrowser.ProducerStats producerStart;
    private static boolean active, done;

    private CbnGpuBenchmark() {}

    public static boolean active() { return active; }

    public static boolean done() { return done; }

    /**
     * Stops the run and drops pending futures without writing a report; done stays false, and once
     * a run has begun stage is past -1, so start refuses a second call.
     */
    public static void cancel() {
        active = false;
        nativeEnd = null;
        nativeStart = null;
        sceneEnd = null;
        sceneStart = null;
        audit = null;
        command = null;
    }

    /**
     * Status text for the overlay: stage -1 yields the preparing text, otherwise the profile name
     * plus whether timing has begun.
     */
    public static String label() {
        return stage < 0 ? "Preparing benchmark" : NAMES[stage]
                + " · " + (timedStart == 0 ? "warm-up / focus required" : "measuring");
    }

    public static void start(final CbnGpuOverlay channel, final Path directory) {
        // Accepts only the first call in a process, and only when the benchmark property is set.
        if (!ENABLED || active || done || stage >= 0) throw new IllegalStateException("Benchmark is explicit and single-run");
        overlay = channel;
        output = directory.resolve("cbn-kinetic-benchmark.json");
        active = true;
        advance();
    }

    /**
     * Clears per-interval state so the current profile restarts warm-up; stage, the recorded
     * window size and the rejection counters are kept.
     */
    private static void reset() {
        last = warmStart = timedStart = 0;
        n = 0;
        producerStart = null;
        sceneStart = sceneEnd = nativeStart = nativeEnd = null;
    }

    private static void advance() {
        // Setting sinceStage here restarts the 90-second watchdog in tick for each new profile.
        stage++; reset(); auditing = false; audit = null; sinceStage = System.nanoTime();
        // Past the last profile, stage is stepped back so NAMES[stage] stays a valid index for
        // label and logging after finish.
        if (stage == COUNTS.length) { stage--; finish(); return; }
        // The baseline profile has no showcase to configure, so nothing is awaited before warm-up.
        if (COUNTS[stage] == 0) { overlay.visible(false); command = null; }
        else {
            overlay.visible(true);
            // The script ends with a string literal so the future completes with a marker value.
            // afterGuiDraw samples nothing and tick goes no further until this command is done.
            command = overlay.evaluate("cbnShowcase.load(" + COUNTS[stage]
                    + ");cbnShowcase.detail(" + DETAIL[stage]
                    + ");cbnShowcase.paused=false;cbnShowcase.gravity=true;"
                    + "cbnShowcase.shadows=true;cbnShowcase.autoOrbit=true;'profile applied'");
        }
        LOG.info("CBN_WEBGPU_BENCHMARK_STAGE: {} warmup=4s measurement={}s focusRequired=1",
                NAMES[stage], DURATION / 1_000_000_000L);
    }

    public static void tick() {
        if (!active) return;
        final long now = System.nanoTime();
        // A profile still unfinished 90 s after it began, counting any restarts, aborts the run
        // with the current label.
        if (now - sinceStage > 90_000_000_000L)
            throw new IllegalStateException("Benchmark couldn't complete a focused/stable-size interval and audit: " + label());
        // While end snapshots are pending, a focus or size change voids the result just stored: it
        // is removed and the profile restarts warm-up.
        if (auditing && sceneEnd != null && !stable(Minecraft.getInstance())) {
            results.removeLast(); auditing = false; reset(); focusRejections++;
            LOG.info("CBN_WEBGPU_BENCHMARK_REJECT: endpoint focus/size changed, restarting {}", NAMES[stage]);
            return;
        }
        // join rethrows a failed evaluation; otherwise the command's value is discarded.
        if (command != null) { if (!command.isDone()) return; command.join(); command = null; }
        if (auditing) {
            if (sceneEnd != null) {
                // Both end snapshots must resolve before the interval can be checked.
                if (!sceneEnd.isDone() || !nativeEnd.isDone()) return;
                final JsonObject before = JsonParser.parseString(sceneStart.join()).getAsJsonObject();
                final JsonObject after = JsonParser.parseString(sceneEnd.join()).getAsJsonObject();
                // Scene timing comes from the difference in the page's performance.now values,
                // converted to seconds, not from nanoTime.
                final double seconds = (after.get("timeMs").getAsDouble() - before.get("timeMs").getAsDouble()) / 1000.0;
                final int frames = after.get("frames").getAsInt() - before.get("frames").getAsInt();
                // Rejects the run if the JS span was under 10 s, no frames were submitted, the
                // profile drifted at either end, or physics steps did not grow by exactly four per
                // frame; for 720 frames, steps must rise by 2880.
                if (seconds < 10.0 || frames < 1 || !profileMatches(before) || !profileMatches(after)
                        || after.get("steps").getAsInt() - before.get("steps").getAsInt() != frames * 4)
                    throw new IllegalStateException("Scene profile changed or physics paused during measurement");
                final JsonObject result = results.getLast();
                result.addProperty("sceneSeconds", seconds);
                result.addProperty("sceneSubmittedFrames", frames);
                result.addProperty("sceneSubmittedHz", frames / seconds);
                result.addProperty("scene60Met", frames / seconds >= 60.0);
                // Native counters are differenced key by key over the same interval from the two
                // parsed status strings.
                final Map<String, Long> nativeBefore = parseNative(nativeStart.join());
                final Map<String, Long> nativeAfter = parseNative(nativeEnd.join());
                final JsonObject pressure = new JsonObject();
                for (final String key : List.of("published", "rasterOutputs", "resumeOffers",
                        "stalls", "frontBusy", "replayBusy", "surfaceBusy", "jobBusy", "canvasBusy"))
                    pressure.addProperty(key, nativeAfter.get(key) - nativeBefore.get(key));
                result.add("nativeIntervalCounters", pressure);
                LOG.info("CBN_WEBGPU_BENCHMARK_NATIVE_PRESSURE: {} {}", NAMES[stage], pressure);
                LOG.info("CBN_WEBGPU_BENCHMARK_SCENE_RATE: {} submittedHz={} actualWGSLFrames={} seconds={}",
                        NAMES[stage], frames / seconds, frames, seconds);
                // Clearing sceneEnd moves tick into the audit phase; the audit script runs only
                // after the timed interval has ended.
                sceneEnd = null;
                command = overlay.evaluate(
                        "cbnShowcase.auditResult=null;cbnShowcase.audit();'audit outside timed interval'");
                return;
            }
            // Only one status poll is in flight at a time; audit is cleared after each answer so
            // the next tick polls again.
            if (audit == null) audit = overlay.evaluate(
                    "JSON.stringify({state:cbnShowcase.state,error:cbnShowcase.error,audit:cbnShowcase.auditResult})");
            if (audit.isDone()) {
                final JsonObject status = JsonParser.parseString(audit.join()).getAsJsonObject(); audit = null;
                // A showcase state of -1 aborts the run with the reported status.
                if (status.get("state").getAsInt() == -1) throw new IllegalStateException(status.toString());
                // A null audit result means the audit has not finished, so polling continues.
                if (status.get("audit").isJsonNull()) return;
                final JsonObject auditResult = status.getAsJsonObject("audit");
                // The audit passes only if the valid count equals the stage's body count, minFloor
                // is at least -0.003, maxSpeed is at most 32 and the checksum is finite.
                if (auditResult.get("valid").getAsInt() != COUNTS[stage] || auditResult.get("minFloor").getAsDouble() < -0.003
                        || auditResult.get("maxSpeed").getAsDouble() > 32.0 || !Double.isFinite(auditResult.get("checksum").getAsDouble()))
                    throw new IllegalStateException("Stress physics audit failed: " + auditResult);
                results.getLast().add("physicsAudit", auditResult);
                LOG.info("CBN_WEBGPU_BENCHMARK_PROFILE_AUDIT: {} {}", NAMES[stage], auditResult);
                advance();
            }
            return;
        }
        // Refreshes the overlay's perf bindings at most every 0.5 s; the FPS lines show
        // placeholders until samples or timing exist.
        if (now >= nextDisplay) {
            nextDisplay = now + 500_000_000L;
            final double seconds = timedStart == 0 ? 0.0 : (now - timedStart) / 1_000_000_000.0;
            overlay.bindings(new BindingPatch(Map.of(
                    "perf.stage", label(), "perf.game", n > 0
                    ? String.format(Locale.ROOT, "Completed game GUI: %.1f FPS",
                    n / Math.max(0.001, seconds)) : "Game: warm-up",
                    "perf.fresh", timedStart == 0 ? "WebGPU: waiting for stable focus"
                    : String.format(Locale.ROOT, "Fresh WebGPU fronts: %.1f Hz",
                    (overlay.continuityStats().freshFrames() - freshStart) / Math.max(0.001, seconds)),
                    "perf.focus", "Focus checked every completed GUI frame · do not resize")));
        }
    }

    public static void afterGuiDraw() {
        // No sampling while a showcase command is pending or while the profile is in its
        // end-of-interval checks.
        if (!active || command != null || auditing) return;
        final Minecraft client = Minecraft.getInstance();
        final long now = System.nanoTime();
        // Losing the focused or maximized window attribute, or opening a screen or overlay,
        // restarts warm-up.
        final boolean focused = GLFW.glfwGetWindowAttrib(client.getWindow().handle(), GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE;
        final boolean maximized = GLFW.glfwGetWindowAttrib(client.getWindow().handle(), GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE;
        if (!focused || !maximized || client.gui.screen() != null || client.gui.overlay() != null) {
            // A rejection is counted only if warm-up had begun, so a run of unusable frames counts
            // once.
            if (warmStart != 0) { focusRejections++; LOG.info("CBN_WEBGPU_BENCHMARK_REJECT: focus/maximized/screen changed, restarting {}", NAMES[stage]); }
            reset();
            return;
        }
        final int w = client.getWindow().getWidth(), h = client.getWindow().getHeight();
        // The first usable frame fixes the capture size and starts warm-up.
        if (warmStart == 0) { width = w; height = h; warmStart = now; return; }
        // A size change during warm-up or timing restarts the profile and is counted apart from
        // focus rejections.
        if (width != w || height != h) { reset(); sizeRejections++;
            LOG.info("CBN_WEBGPU_BENCHMARK_REJECT: window size changed, restarting {}", NAMES[stage]); return; }
        // A window smaller than the demo size properties, default 1280x720, restarts without
        // counting a rejection.
        if (w < Integer.getInteger("cbn.webgpu.demoWidth", 1_280)
                || h < Integer.getInteger("cbn.webgpu.demoHeight", 720)) { reset(); return; }
        if (now - warmStart < WARMUP) return;
        if (timedStart == 0) {
            if (COUNTS[stage] != 0) {
                // For body profiles, start snapshots are requested once, and timing begins on a
                // later frame after both resolve, so the JS span starts before the game interval.
                if (sceneStart == null) { sceneStart = sceneSnapshot(); nativeStart = overlay.nativeStatus(); return; }
                if (!sceneStart.isDone() || !nativeStart.isDone()) return;
                sceneStart.join(); nativeStart.join();
            }
            // last and timedStart share one timestamp, so the first sample is the gap to the next
            // completed frame.
            last = timedStart = now;
            final var stats = overlay.continuityStats();
            freshStart = stats.freshFrames();
            repeatedStart = stats.repeatedFrames();
            completedStart = stats.completedDraws();
            producerStart = overlay.producerStats();
            return;
        }
        // Throws rather than overwriting when the sample buffer is full.
        if (n == intervals.length) throw new IllegalStateException("Frame sample bound exceeded; lower the isolated frame cap");
        intervals[n++] = now - last;
        last = now;
        if (now - timedStart < DURATION) return;
        // Sorting a copy leaves intervals free as a scratch buffer for the next profile.
        final long[] values = Arrays.copyOf(intervals, n);
        Arrays.sort(values);
        final double seconds = (now - timedStart) / 1_000_000_000.0;
        final var stats = overlay.continuityStats();
        final double gameFps = n / seconds;
        final double freshHz = (stats.freshFrames() - freshStart) / seconds;
        long tail = 0;
        // The 1% low averages the slowest ceil(1%) of intervals, at least one: with n = 1000, if
        // the 10 largest sum to 250 ms, that gives 10 × 1e9 / 250e6 = 40 FPS.
        final int lowCount = Math.max(1, (int)Math.ceil(n * 0.01));
        for (int i = n - lowCount; i < n; i++) tail += values[i];
        final JsonObject result = new JsonObject();
        result.addProperty("profile", NAMES[stage]);
        result.addProperty("bodies", COUNTS[stage]);
        result.addProperty("seconds", seconds);
        result.addProperty("gameGuiFrames", n);
        result.addProperty("averageFps", gameFps);
        // Triangles per body are 20 × 4^detail, so detail 2 gives 320 and detail 4 gives 5120, as
        // in the profile names; the per-frame figure doubles the body total.
        result.addProperty("trianglesPerBody", 20 * (1 << (2 * DETAIL[stage])));
        result.addProperty("rasterTrianglesPerFrame", COUNTS[stage] * 20 * (1 << (2 * DETAIL[stage])) * 2);
        result.addProperty("indirectCommands", COUNTS[stage] > 0);
        result.addProperty("onePercentLowFps", lowCount * 1_000_000_000.0 / tail);
        // Percentiles read sorted index floor((n−1)·p); with n = 1000, p95 reads index 949 and p99
        // index 989.
        result.addProperty("p95FrameMs", values[(int)Math.floor((n - 1) * 0.95)] / 1_000_000.0);
        result.addProperty("p99FrameMs", values[(int)Math.floor((n - 1) * 0.99)] / 1_000_000.0);
        result.addProperty("maxFrameMs", values[n - 1] / 1_000_000.0);
        result.addProperty("freshGpuFrontHz", freshHz);
        result.addProperty("freshGpuFronts", stats.freshFrames() - freshStart);
        result.addProperty("repeatedGpuFronts", stats.repeatedFrames() - repeatedStart);
        result.addProperty("completedGpuDraws", stats.completedDraws() - completedStart);
        // These hold because any unfocused, non-maximized or resized frame resets the interval
        // before it can finish.
        result.addProperty("focusedEverySample", true);
        result.addProperty("maximizedEverySample", true);
        result.addProperty("captureWidth", width);
        result.addProperty("captureHeight", height);
        result.addProperty("average60Met", gameFps >= 60.0);
        result.addProperty("fresh60Met", COUNTS[stage] == 0 || freshHz >= 60.0);
        // The result is stored before the producer fields are added; later additions change the
        // stored object itself.
        results.add(result);
        final var producerNow = overlay.producerStats();
        // Producer figures are deltas from the reading taken when timing began; per-cycle averages
        // convert nanoseconds to milliseconds and read 0 when no cycles ran.
        final long cycles = producerNow.cycles() - producerStart.cycles();
        result.addProperty("producerCycles", cycles);
        result.addProperty("producerAdvanced", producerNow.advanced() - producerStart.advanced());
        result.addProperty("producerBlocked", producerNow.blocked() - producerStart.blocked());
        result.addProperty("producerCycleHz", cycles / seconds);
        result.addProperty("producerAvgInputMs", cycles == 0 ? 0.0
                : (producerNow.inputNanos() - producerStart.inputNanos()) / (cycles * 1_000_000.0));
        result.addProperty("producerAvgTickMs", cycles == 0 ? 0.0
                : (producerNow.tickNanos() - producerStart.tickNanos()) / (cycles * 1_000_000.0));
        result.addProperty("producerAvgBridgeMs", cycles == 0 ? 0.0
                : (producerNow.bridgeNanos() - producerStart.bridgeNanos()) / (cycles * 1_000_000.0));
        result.addProperty("producerAvgWakeLateMs", cycles == 0 ? 0.0
                : (producerNow.wakeLateNanos() - producerStart.wakeLateNanos()) / (cycles * 1_000_000.0));
        result.addProperty("producerDeadlineResets",
                producerNow.deadlineResets() - producerStart.deadlineResets());
        // Maxima are reported as read, not differenced against the starting reading.
        result.addProperty("producerMaxTickMsSinceOpen", producerNow.maxTickNanos() / 1_000_000.0);
        result.addProperty("producerMaxWakeLateMsSinceOpen", producerNow.maxWakeLateNanos() / 1_000_000.0);
        LOG.info("CBN_WEBGPU_BENCHMARK_RESULT: {}", result);
        // The baseline profile has no scene to check, so it passes scene60Met and advances at
        // once; body profiles request end snapshots and hand over to tick.
        if (COUNTS[stage] == 0) result.addProperty("scene60Met", true);
        else {
            auditing = true;
            sceneEnd = sceneSnapshot();
            nativeEnd = overlay.nativeStatus();
            return;
        }
        advance();
    }

    /**
     * Parses semicolon-separated key=value pairs into longs, skipping items without '=';
     * "stalls=3;published=10" gives stalls 3 and published 10.
     */
    private static Map<String, Long> parseNative(final String encoded) {
        final HashMap<String, Long> values = new HashMap<>();
        for (final String item : encoded.split(";")) {
            final String[] pair = item.split("=", 2);
            if (pair.length == 2) values.put(pair[0], Long.parseLong(pair[1]));
        }
        return values;
    }

    /**
     * Applies the same window conditions as afterGuiDraw, plus the size recorded at warm-up start.
     */
    private static boolean stable(final Minecraft client) {
        return GLFW.glfwGetWindowAttrib(client.getWindow().handle(), GLFW.GLFW_FOCUSED) == GLFW.GLFW_TRUE
                && GLFW.glfwGetWindowAttrib(client.getWindow().handle(), GLFW.GLFW_MAXIMIZED) == GLFW.GLFW_TRUE
                && client.gui.screen() == null && client.gui.overlay() == null
                && client.getWindow().getWidth() == width && client.getWindow().getHeight() == height;
    }

    /**
     * True when the snapshot shows the current stage's body count and detail, physics unpaused,
     * and gravity and shadows on.
     */
    private static boolean profileMatches(final JsonObject snapshot) {
        return snapshot.get("bodies").getAsInt() == COUNTS[stage] && snapshot.get("detail").getAsInt() == DETAIL[stage]
                && !snapshot.get("paused").getAsBoolean() && snapshot.get("gravity").getAsBoolean()
                && snapshot.get("shadows").getAsBoolean();
    }

    /**
     * Captures submitted frames, physics steps, a page timestamp and the profile settings as one
     * JSON string.
     */
    private static CompletableFuture<String> sceneSnapshot() {
        return overlay.evaluate(
                "JSON.stringify({frames:cbnShowcase.frames,steps:cbnShowcase.steps,timeMs:performance.now()"
                + ",bodies:cbnShowcase.bodyCount,detail:cbnShowcase.meshLevel,paused:cbnShowcase.paused"
                + ",gravity:cbnShowcase.gravity,shadows:cbnShowcase.shadows})");
    }

    private static void finish() {
        // Marking the run inactive makes tick and afterGuiDraw return at once, so the restore
        // command below is never awaited.
        active = false; done = true;
        overlay.visible(true);
        command = overlay.evaluate("cbnShowcase.load(128);cbnShowcase.detail(1);'restored'");
        final JsonObject report = new JsonObject();
        report.addProperty("schema", 2);
        report.addProperty("measurement", "Completed Minecraft GUI intervals, fresh native fronts, and "
                + "independent JS submitted-scene frames; not GPU timestamp/OS presentation");
        report.addProperty("viewportWidth", Integer.getInteger("cbn.webgpu.demoWidth", 1_280));
        report.addProperty("viewportHeight", Integer.getInteger("cbn.webgpu.demoHeight", 720));
        report.addProperty("minecraft", "26.2");
        report.addProperty("warmupSeconds", 4);
        report.addProperty("targetAverageFps", 60);
        report.addProperty("focusIntervalRestarts", focusRejections);
        report.addProperty("sizeIntervalRestarts", sizeRejections);
        report.addProperty("producerTargetHz", Integer.getInteger("cbn.webgpu.producerHz", 60));
        report.addProperty("vsync", false);
        report.addProperty("gameFrameCap", 240);
        report.addProperty("shaderQuality", "Native backing resolution;768x768 shadows;4 substeps;no adaptive downscale");
        report.addProperty("canvasColorSpace", CbnGpuShowcase.canvasColorSpace());
        report.addProperty("presentationColorSpace", "srgb");
        report.addProperty("hdrDisplay", false);
        report.addProperty("inactivityFpsLimit", "MINIMIZED (AFK disabled in this isolated benchmark only)");
        report.addProperty("windowMode", "maximized windowed; F11 not used");
        report.addProperty("scope", "Local machine/profile, focused game samples only; no universal 60 FPS/CTS/VRAM claim. "
                + "Scene rate uses asynchronous JS submitted-frame/monotonic-clock endpoint snapshots, not front changes or GPU readbacks; "
                + "endpoint interval slightly exceeds the game interval. Shader audits excluded from timed intervals.");
        report.add("profiles", JSON.toJsonTree(results));
        // A failed write aborts with an unchecked exception wrapping the IOException.
        try { Files.writeString(output, JSON.toJson(report)); }
        catch (final IOException e) { throw new IllegalStateException("Saving benchmark evidence", e); }
        // Each summary flag is true only if every stored profile met that 60 Hz check.
        LOG.info("CBN_WEBGPU_BENCHMARK_MEASURED: report={} profiles={} target60={} fresh60={} scene60={}",
                output, results.size(), results.stream().allMatch(r -> r.get("average60Met").getAsBoolean()),
                results.stream().allMatch(r -> r.get("fresh60Met").getAsBoolean()),
                results.stream().allMatch(r -> r.get("scene60Met").getAsBoolean()));
    }
}
