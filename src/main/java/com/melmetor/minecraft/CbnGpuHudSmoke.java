/*
 * Runs a scripted in-game test of a GPU-rendered HTML overlay as a state machine whose step is the
 * static `phase` field. `tick` moves the phases forward: it sets up the client, creates a flat
 * world, opens the overlay, and then checks JS state, pixels, hiding, resizing, closing and native
 * cleanup. `render` draws the overlay on every GUI frame, records whether each frame was drawn,
 * and carries out the `revokeOnDraw` and `closeOnDraw` requests that `tick` sets, so they take
 * effect only on a frame that really drew. Most phases wait for a future (`probe`, `stopped`,
 * `ready`) or count ticks in `wait` before they assert with `need`. Any thrown error reaches
 * `fail`, which parks the machine at phase 99 and stops the client.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AssetDocument;
import com.melmetor.browser.AssetResolver;
import com.melmetor.browser.ExperimentalWebGpu;
import com.melmetor.core.BindingPatch;
import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.ViewSize;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Contained runtime test of one real Minecraft screen-consumer lifetime. */
public final class CbnGpuHudSmoke {
    /**
     * Read once from a JVM system property; when the property is absent it is false, and both
     * `render` and `tick` then do nothing unless the showcase is on.
     */
    public static final boolean ENABLED = Boolean.getBoolean("cbn.webgpu.hudSmoke");
    /**
     * Selects the alias-release branch at phase 5; `CONTINUITY_ONLY` is tested first there, so it
     * wins if both are set.
     */
    private static final boolean ALIAS_ONLY = Boolean.getBoolean("cbn.webgpu.aliasOnly");
    private static final boolean CONTINUITY_ONLY = Boolean.getBoolean("cbn.webgpu.continuityOnly");
    private static final Identifier ID = Identifier.fromNamespaceAndPath("cbn", "webgpu_hud_probe");
    private static final Logger LOG = LoggerFactory.getLogger("CBN-WebGPU-HUD");
    /**
     * `ticks` counts every tick for the overall deadline, `wait` counts ticks inside the current
     * phase and is reset on most transitions, and `hiddenFrames` keeps the page frame count read
     * while hidden.
     */
    private static int phase, ticks, wait, hiddenFrames;
    private static CbnGpuOverlay overlay; private static AssetDocument document;
    /**
     * `probe` is reused for every pending JS evaluation or native status query, so each phase must
     * take its result before starting the next one; `stopped` completes when a closed overlay has
     * finished shutting down.
     */
    private static CompletableFuture<String> probe; private static CompletableFuture<Void> stopped;
    /**
     * Snapshot of the screenshot files taken just before a grab; `readCapture` treats any file not
     * in it as the new capture.
     */
    private static Set<Path> screenshots = Set.of();
    /**
     * `colors` holds the phase 6 baseline samples that phase 8 compares against; the two flags are
     * requests from `tick` that `render` clears on the next drawn frame.
     */
    private static int[] colors; private static boolean closeOnDraw, revokeOnDraw;
    /**
     * Counts hud.click callbacks; the bridge and final phases require exactly one.
     */
    private static NativeCallbacks callbacks; private static int callbackCalls;
    private static int continuousDraws, stallDraws, stallRuns;
    private static boolean continuityPrimed, stallCaptured;
    /**
     * Continuity stats copied just before the overlay is closed, because phase 37 logs them after
     * the overlay is gone.
     */
    private static CbnGpuOverlay.ContinuityStats finalContinuity;

    private CbnGpuHudSmoke() {}

    public static void render(GuiGraphicsExtractor graphics) {
        if (CbnGpuShowcase.ENABLED) {
            CbnGpuShowcase.render(graphics);
            return;
        }
        if (!ENABLED || overlay == null) return;
        try {
            // Paints an opaque 0xff204060 backdrop (rgb 32,64,96) from physical pixel 60,60 to
            // 700,420, converted to GUI units; at GUI scale 3 that gives 20,20 to ceil(233.3)=234,
            // 140. This colour is what the corner sample at 62,62 expects.
            double scale = Minecraft.getInstance().getWindow().getGuiScale();
            graphics.fillGradient((int) (60 / scale), (int) (60 / scale),
                    (int) Math.ceil(700 / scale), (int) Math.ceil(420 / scale), 0xff204060, 0xff204060);
            boolean drawn = overlay.extract(graphics, 60, 60);
            // In continuity phases, once the first draw has primed the check, every later render
            // call must draw, so a single skipped frame fails the test.
            if (CONTINUITY_ONLY && (phase == 30 || phase == 31 || phase == 33)) {
                if (continuityPrimed) need(drawn, "Visible GPU overlay skipped a game frame, phase=" + phase);
                if (drawn) {
                    continuityPrimed = true;
                    continuousDraws++;
                    // Counts frames drawn while the deliberate JS stall is still running, which
                    // are the frames that had to reuse a retained front.
                    if (phase == 31 && !probe.isDone()) stallDraws++;
                }
            }
            if (drawn) {
                // The texture alias is released on a frame that has just drawn, so the GPU lease
                // from that draw is still pending; the check requires it to stay pending at
                // exactly one.
                if (revokeOnDraw) {
                    revokeOnDraw = false;
                    // Release the texture alias while the drawn GPU lease is still pending.
                    Minecraft.getInstance().getTextureManager().release(ID);
                    need(CbnGpuFrontTexture.presentationStats().pending() == 1,
                            "Alias release must not return pending GPU lease");
                    phase = 23; wait = 0;
                }
                // Closing right after a drawn frame tests close with a queued draw; the next phase
                // is 36 in continuity mode and 15 otherwise.
                if (closeOnDraw) {
                    closeOnDraw = false;
                    finalContinuity = overlay.continuityStats();
                    stopped = overlay.stopped(); overlay.close(); overlay = null;
                    phase = CONTINUITY_ONLY ? 36 : 15; wait = 0;
                }
            }
        } catch (Throwable error) { fail(Minecraft.getInstance(), error); }
    }

    public static void tick(Minecraft mc, Path game) {
        if (CbnGpuShowcase.ENABLED) {
            CbnGpuShowcase.tick(mc, game);
            return;
        }
        if (!ENABLED || phase == 99) return;
        try {
            // Overall deadline: two minutes at 20 ticks per second.
            need(++ticks < 2400, "HUD test deadline phase=" + phase);
            // Queued native callbacks are delivered here on the tick thread, which is why the
            // hud.click handler registered in `open` can assert that it runs on the render thread.
            if (callbacks != null) callbacks.dispatch(4);
            if (overlay != null)
                need(overlay.failure() == null, "Native owner failure: " + overlay.failure());
            // Prepares the native WebGPU runtime from the required bundle, pin and compiler
            // properties, and loads the test page from classpath assets under /assets/cbn/webgpu/.
            if (phase == 0) {
                mc.options.pauseOnLostFocus = false;
                ExperimentalWebGpu.prepare(game, Path.of(required("bundle")),
                        required("pin"), Path.of(required("compiler")));
                AssetResolver resolver = new AssetResolver("gpu-hud",
                        p -> CbnGpuHudSmoke.class.getResourceAsStream("/assets/cbn/webgpu/" + p), List.of());
                document = resolver.document("cbn-assets://gpu-hud/hud-smoke.html", List.of());
                phase = 1;
                LOG.info("CBN_WEBGPU_HUD_PREPARED: actual game GL consumer, immutable helper-free bundle");
                return;
            }
            // Waits at least 120 ticks and for no GUI overlay, then fixes a 1280x720 window at GUI
            // scale 1 so that GUI units equal physical pixels for the first captures.
            if (phase == 1 && ticks > 120 && mc.gui.overlay() == null) {
                mc.getWindow().setWindowed(1280, 720);
                mc.options.guiScale().set(1);
                mc.resizeGui();
                mc.options.renderDistance().set(4);
                // The higher frame limit in continuity mode gives more render calls per tick for
                // the skipped-frame check.
                mc.options.framerateLimit().set(CONTINUITY_ONLY ? 144 : 60);
                // `mc::stop` is passed as the callback that ends the run if world creation is
                // left.
                CreateWorldScreen.openFresh(mc, mc::stop);
                phase = 2;
                return;
            }
            if (phase == 2 && mc.gui.screen() instanceof CreateWorldScreen screen) {
                WorldCreationUiState state = screen.getUiState();
                state.setName("CBN WebGPU isolated HUD");
                state.setGenerateStructures(false); state.setAllowCommands(true);
                state.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
                state.setDifficulty(Difficulty.PEACEFUL);
                // Picks the flat preset if it is in the list; if it is absent, the default world
                // type stays.
                state.getNormalPresetList().stream()
                        .filter(p -> p.preset().is(WorldPresets.FLAT)).findFirst()
                        .ifPresent(state::setWorldType);
                // The create button is found by its English label; `orElseThrow` fails the test if
                // the label differs.
                Button button = screen.children().stream()
                        .filter(child -> child instanceof Button b && b.getMessage().getString()
                                .equals("Create New World"))
                        .map(child -> (Button) child).findFirst().orElseThrow();
                // The phase is moved to 3 before the press, so later ticks wait for the world
                // instead of pressing again.
                phase = 3; button.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
                return;
            }
            // Opens the overlay only once a player and level exist and no screen is showing, so
            // the HUD is drawn during gameplay.
            if (phase == 3 && mc.player != null && mc.level != null && mc.gui.screen() == null) {
                open(game);
                phase = 4; wait = 0; return;
            }
            // Waits 30 more ticks after `ready` completes, so the page has run frames before its
            // state is read.
            if (phase == 4 && overlay.ready().isDone() && ++wait > 30) {
                overlay.ready().join(); probe = state(); phase = 5; return;
            }
            if (phase == 5 && probe.isDone()) {
                JsonObject state = parsed();
                // The page must report state 1 and 64 computed words; "Bound native HUD 99" proves
                // that only the last of the 100 binding patches from `open` reached the DOM.
                need(state.get("state").getAsInt() == 1 && state.get("words").getAsInt() == 64,
                        "Real WGSL compute/render startup: " + state);
                need(state.get("frames").getAsInt() > 8, "Real native RAF progression");
                need(CbnGpuFrontTexture.presentationStats().returned() > 8L,
                        "Actual GuiRenderer post-draw returns");
                need(state.get("binding").getAsString().equals("Bound native HUD 99"),
                        "Coalesced Java state -> real DOM binding");
                if (CONTINUITY_ONLY) {
                    phase = 30; wait = 0; return;
                }
                if (ALIAS_ONLY) {
                    revokeOnDraw = true;
                    phase = 24;
                    return;
                }
                // Sends three mouse calls at one point and a structured event whose value 73 is
                // checked at phase 22; phase 21 also waits for exactly one hud.click callback.
                overlay.mouse(0, 120, 292, 0); overlay.mouse(1, 120, 292, 1); overlay.mouse(2, 120, 292, 1);
                probe = overlay.dispatchEvent("cbn.gpu-test", "{\"value\":73}");
                phase = 21; wait = 0; return;
            }
            // After 20 ticks of checked frames, at least 11 draws must have been counted before
            // the first stall starts.
            if (phase == 30 && ++wait > 20) { need(continuousDraws > 10, "Actual continuity game frames"); startStall(); return; }
            if (phase == 31) {
                wait++;
                // The fourth tick of a stall falls inside the 500 ms busy loop, about 10 ticks at
                // 20 per second, so this capture sees retained frames rather than fresh ones.
                if (wait == 4 && !probe.isDone()) { capture(mc, game); stallCaptured = true; }
                if (probe.isDone() && wait > 12) {
                    need(probe.join().equals("stall complete"), "Native owner stall finished");
                    need(stallCaptured, "Capture must happen DURING the deliberate producer stall");
                    // A null result means the screenshot file is not readable yet; returning keeps
                    // phase 31 and retries on the next tick.
                    int[] sampled = readCapture(game); if (sampled == null) return;
                    rgb(sampled[0], 46, 131, 197, "Retained GPU pixels during producer stall");
                    rgb(sampled[1], 207, 59, 167, "Retained HTML pixels during producer stall");
                    rgb(sampled[2], 32, 64, 96, "Transparent retained corner");
                    // Runs three stalls in total before the aggregate retained/fresh counts are
                    // checked.
                    if (++stallRuns < 3) { startStall(); return; }
                    CbnGpuOverlay.ContinuityStats stats = overlay.continuityStats();
                    need(stats.repeatedFrames() > 20L && stats.freshFrames() > 5L && stallDraws > 15,
                            "Real fresh/retained/stalled frame progression: " + stats);
                    overlay.visible(false);
                    need(!overlay.continuityStats().retained(), "Hide returns retained front after completed uses");
                    phase = 32; wait = 0;
                }
                return;
            }
            // Hides for 10 ticks and then shows again, un-priming the check so the first frames
            // after showing may be skipped.
            if (phase == 32 && ++wait > 10) { overlay.visible(true); continuityPrimed = false; phase = 33; wait = 0; return; }
            // Waits until the shown overlay has drawn again, then requests a close on the next
            // drawn frame.
            if (phase == 33 && ++wait > 15 && continuityPrimed) {
                need(overlay.continuityStats().completedDraws() > 50L, "Continuous actual post-GUI completions");
                closeOnDraw = true; return;
            }
            // Continuity mode reaches this phase from the close in `render`; cleanup is verified
            // once the overlay has stopped.
            if (phase == 36 && stopped.isDone()) {
                stopped.join(); probe = ExperimentalWebGpu.nativeStatus(); phase = 37; return;
            }
            if (phase == 37 && probe.isDone()) {
                clean(probe.join());
                CbnGpuFrontTexture.PresentationStats stats = CbnGpuFrontTexture.presentationStats();
                need(stats.pending() == 0 && stats.registered() == stats.returned(),
                        "Continuity real post-draw cleanup");
                LOG.info("CBN_WEBGPU_MINECRAFT_CONTINUITY_PASS: skippedVisibleFrames=0 continuousDraws={} stallDraws={} producerStalls={} stallMs=500 freshFronts={} repeatedFronts={} registeredDraws={} completedDraws={} hideResume=1 closeQueuedDraw=1 trackedCleanup=0 CPUtransport=0",
                        continuousDraws, stallDraws, stallRuns, finalContinuity.freshFrames(),
                        finalContinuity.repeatedFrames(), stats.registered(), stats.returned());
                phase = 99; mc.stop(); return;
            }
            // Moves on only after the event future has finished, exactly one click callback has
            // arrived, and 10 ticks have passed.
            if (phase == 21 && probe.isDone() && callbackCalls == 1 && ++wait > 10) {
                probe.join(); probe = state(); phase = 22; return;
            }
            if (phase == 22 && probe.isDone()) {
                need(parsed().get("event").getAsInt() == 73, "Structured Java -> JS event");
                LOG.info("CBN_WEBGPU_HUD_BRIDGE_PASS: coalesced DOM state, native HTML click, game-thread callback, structured event");
                capture(mc, game); phase = 6; wait = 0; return;
            }
            // Ten ticks after the alias release, the stats must show one revoked alias and at
            // least one binding access after revocation.
            if (phase == 23 && ++wait > 10) {
                CbnGpuFrontTexture.PresentationStats stats = CbnGpuFrontTexture.presentationStats();
                need(stats.revokedAliases() == 1L && stats.revokedBindings() > 0L,
                        "Actual game binding remained valid AFTER alias release: " + stats);
                capture(mc, game); phase = 25; wait = 0; return;
            }
            // Pixels captured after alias retirement must still show the GPU and HTML colours; the
            // overlay is then closed for the cleanup check.
            if (phase == 25 && ++wait > 10) {
                int[] sampled = readCapture(game); if (sampled == null) return;
                rgb(sampled[0], 46, 131, 197, "GPU output after alias retirement");
                rgb(sampled[1], 207, 59, 167, "HTML output after alias retirement");
                stopped = overlay.stopped(); overlay.close(); overlay = null;
                phase = 26; return;
            }
            if (phase == 26 && stopped.isDone()) {
                stopped.join(); probe = ExperimentalWebGpu.nativeStatus(); phase = 27; return;
            }
            if (phase == 27 && probe.isDone()) {
                clean(probe.join());
                CbnGpuFrontTexture.PresentationStats stats = CbnGpuFrontTexture.presentationStats();
                need(stats.pending() == 0 && stats.registered() == stats.returned(),
                        "Alias test real post-draw cleanup");
                LOG.info("CBN_WEBGPU_MINECRAFT_ALIAS_PASS: releaseAfterExtraction=1 earlyReturns=0 revokedAliases={} samplerViewAccessesAfterRevocation={} registered={} returned={} trackedCleanup=0",
                        stats.revokedAliases(), stats.revokedBindings(), stats.registered(), stats.returned());
                phase = 99; mc.stop(); return;
            }
            // Takes the baseline pixels at GUI scale 1, then switches to GUI scale 3 to show that
            // the overlay samples do not depend on GUI scale.
            if (phase == 6 && ++wait > 10) {
                colors = readCapture(game); if (colors == null) return;
                rgb(colors[0], 46, 131, 197, "Compute-render pixel");
                rgb(colors[1], 207, 59, 167, "CSS foreground z-order");
                rgb(colors[2], 32, 64, 96, "Transparent outer corner");
                LOG.info("CBN_WEBGPU_HUD_PIXELS_PASS: compute/color, HTML z-order, transparent corners; rgb={}",
                        Arrays.toString(colors));
                mc.options.guiScale().set(3); mc.resizeGui(); phase = 7; wait = 0; return;
            }
            if (phase == 7 && ++wait > 15) { capture(mc, game); phase = 8; wait = 0; return; }
            if (phase == 8 && ++wait > 10) {
                int[] scaled = readCapture(game); if (scaled == null) return;
                // Unpacks each baseline ARGB sample into its channels, so every scale-3 sample
                // must match its scale-1 value within the tolerance of `rgb`.
                for (int i = 0; i < colors.length; i++)
                    rgb(scaled[i], (colors[i] >> 16) & 255, (colors[i] >> 8) & 255,
                            colors[i] & 255, "GUI-scale-independent physical sample " + i);
                // Resizing to 640x360 at device scale 2.0 must give a CSS viewport width of 640 /
                // 2 = 320, which phase 10 checks.
                overlay.resize(new ViewSize(640, 360), 2.0);
                phase = 9; wait = 0; return;
            }
            if (phase == 9 && ++wait > 20) {
                probe = overlay.evaluate("String(window.innerWidth)"); phase = 10; return;
            }
            if (phase == 10 && probe.isDone()) {
                need(probe.join().equals("320"), "HiDPI CSS viewport");
                overlay.visible(false); phase = 11; wait = 0; return;
            }
            if (phase == 11 && ++wait > 10) { probe = state(); phase = 12; return; }
            // Records the frame count while hidden and requires the hud.click permission to be
            // gone from the page; both reads join the same finished future.
            if (phase == 12 && probe.isDone()) {
                hiddenFrames = parsed().get("frames").getAsInt(); phase = 13; wait = 0;
                need(!parsed().get("permitted").getAsBoolean(), "Hidden JS callback permissions revoked");
                return;
            }
            if (phase == 13 && ++wait > 10) { probe = state(); phase = 14; return; }
            // An unchanged frame count after 10 more hidden ticks means the page's frame loop is
            // parked; showing again with `closeOnDraw` lets `render` close and move to phase 15.
            if (phase == 14 && probe.isDone()) {
                need(parsed().get("frames").getAsInt() == hiddenFrames, "Hidden native RAF parked");
                overlay.visible(true); closeOnDraw = true; wait = 0; return;
            }
            if (phase == 15 && stopped.isDone()) {
                stopped.join(); need(CbnGpuFrontTexture.presentationStats().pending() == 0,
                        "No retained GUI lease after close");
                probe = ExperimentalWebGpu.nativeStatus(); phase = 16; return;
            }
            // After cleanup is verified, the overlay is opened a second time, which registers the
            // callback again and pushes the bindings again.
            if (phase == 16 && probe.isDone()) {
                clean(probe.join()); open(game); phase = 17; wait = 0; return;
            }
            if (phase == 17 && overlay.ready().isDone() && ++wait > 25) {
                overlay.ready().join(); probe = state(); phase = 18; return;
            }
            if (phase == 18 && probe.isDone()) {
                need(parsed().get("frames").getAsInt() > 5, "Native HUD reopen");
                // Closes the reopened overlay directly from `tick`, rather than through `render`,
                // before the final accounting.
                stopped = overlay.stopped(); overlay.close(); overlay = null; phase = 19; return;
            }
            if (phase == 19 && stopped.isDone()) {
                stopped.join(); probe = ExperimentalWebGpu.nativeStatus(); phase = 20; return;
            }
            if (phase == 20 && probe.isDone()) {
                clean(probe.join());
                CbnGpuFrontTexture.PresentationStats stats = CbnGpuFrontTexture.presentationStats();
                need(stats.registered() == stats.returned() && stats.pending() == 0,
                        "Exact actual draw/return accounting");
                // The reopen must not have produced a second hud.click, because it received no
                // mouse input.
                need(callbackCalls == 1, "No hidden/reopen duplicate gameplay callback");
                LOG.info("CBN_WEBGPU_MINECRAFT_HUD_PASS: computeWords=64 nativeHUD=1 CPUtransport=0 syntheticAcks=0 " +
                                "GUIscale=1 HiDPI=1 hideResume=1 closeQueuedDraw=1 reopen=1 liveBindings=1 " +
                                "gameCallbacks=1 structuredEvents=1 registered={} returned={} trackedCleanup=0 " +
                                "conformantWebGPU=0", stats.registered(), stats.returned());
                phase = 99; mc.stop();
            }
        } catch (Throwable error) { fail(mc, error); }
    }

    /**
     * The evaluated script busy-waits for 500 ms on the page and resolves `probe` with "stall
     * complete" afterwards; `stallCaptured` is reset so each run must capture again during its own
     * stall.
     */
    private static void startStall() {
        probe = overlay.evaluate("(function(){var end=Date.now()+500;while(Date.now()<end){}" +
                "return 'stall complete';})()");
        phase = 31; wait = 0; stallCaptured = false;
    }

    private static void open(Path game) {
        // Creates a 512x320 overlay at scale 1 and stores it in the shared `overlay` field that
        // `render` draws from.
        overlay = new CbnGpuOverlay(game, ID, new ViewSize(512, 320), 1, document);
        callbacks = overlay.callbacks(); callbacks.register("hud.click", json -> {
            need(RenderSystem.isOnRenderThread(), "Gameplay callback thread");
            need(json.equals("{\"source\":\"html\"}"), "Native click payload");
            callbackCalls++;
        });
        // Sends 100 patches to the same key, titles 0 through 99; each must be accepted, and phase
        // 5 expects only the last to be visible.
        for (int i = 0; i < 100; i++)
            need(overlay.bindings(new BindingPatch(Map.of("hud.title", "Bound native HUD " + i))),
                    "Bounded state coalescing accepted");
    }

    private static CompletableFuture<String> state() {
        // Copies the page's cbnGpuTest object and adds the bound element's text and whether
        // NativeUI still grants hud.click, returned as a JSON string.
        return overlay.evaluate("JSON.stringify(Object.assign({},cbnGpuTest,{binding:" +
                "document.getElementById('bound').textContent,permitted:Boolean(window.NativeUI&&NativeUI.has('hud.click'))}))");
    }

    /**
     * Blocks on `probe`, so callers call it only after `probe.isDone()`; a state of -1 is the
     * page's error signal.
     */
    private static JsonObject parsed() {
        JsonObject state = JsonParser.parseString(probe.join()).getAsJsonObject();
        need(state.get("state").getAsInt() != -1, "Page error: " + state);
        return state;
    }

    /**
     * Reads cbn.webgpu.<key>; an unset or blank property fails the test at phase 0.
     */
    private static String required(String key) {
        String value = System.getProperty("cbn.webgpu." + key, "");
        need(!value.isBlank(), "Missing GPU test " + key);
        return value;
    }

    /**
     * The native status text must contain each zero counter as a substring; the first one missing
     * is named in the failure.
     */
    private static void clean(String status) {
        for (String key : List.of("views=0", "resources=0", "pending=0", "surfaces=0", "surfaceBytes=0",
                "callbackPayloads=0", "ntHandles=0", "outstanding=0", "syncs=0"))
            need(status.contains(key), "Tracked native cleanup " + key + ": " + status);
    }

    /**
     * The exception thrown here is caught in `tick` or `render` and passed to `fail`.
     */
    private static void need(boolean value, String label) { if (!value) throw new IllegalStateException(label); }
    /**
     * Allows ±2 per channel; for example 0xff2e83c5 unpacks to 46,131,197 and passes the
     * compute-pixel check exactly.
     */
    private static void rgb(int actual, int r, int g, int b, String label) {
        need(Math.abs(((actual >> 16) & 255) - r) <= 2 &&
                Math.abs(((actual >> 8) & 255) - g) <= 2 && Math.abs((actual & 255) - b) <= 2,
                label + " actual=" + Integer.toHexString(actual));
    }

    private static Set<Path> images(Path game) throws IOException {
        Path root = game.resolve("screenshots");
        // Returns a mutable set even when the directory is missing, because `readCapture` removes
        // from it.
        if (!Files.isDirectory(root)) return new HashSet<>();
        try (Stream<Path> stream = Files.list(root)) {
            return new HashSet<>(stream.filter(p -> p.toString().endsWith(".png")).toList());
        }
    }
    private static void capture(Minecraft mc, Path game) throws IOException {
        need(mc.gui.screen() == null,
                "HUD pixel capture must be gameplay, not a paused/obscuring menu");
        // Records existing screenshots before grabbing, so the new file can be found by set
        // difference on a later tick.
        screenshots = images(game); Screenshot.grab(mc, false);
    }
    private static int[] readCapture(Path game) throws IOException {
        Set<Path> added = images(game); added.removeAll(screenshots);
        if (added.isEmpty()) return null;
        // If several new files appeared, the one whose path sorts last is chosen.
        Path path = added.stream().max(Comparator.comparing(Path::toString)).orElseThrow();
        BufferedImage image = ImageIO.read(path.toFile()); if (image == null) return null;
        try {
            LOG.info("CBN_WEBGPU_HUD_CAPTURE: {} {}x{}", path, image.getWidth(), image.getHeight());
            // Samples the GPU region at 140,160, the HTML region at 220,150 and the backdrop
            // corner at 62,62, in the order that callers check as indices 0, 1 and 2.
            return new int[] {image.getRGB(140, 160), image.getRGB(220, 150), image.getRGB(62, 62)};
        } finally { image.flush(); }
    }
    private static void fail(Minecraft mc, Throwable error) {
        // Phase 99 makes later `tick` calls return at once, and clearing `overlay` makes `render`
        // stop drawing.
        phase = 99; LOG.error("CBN_WEBGPU_MINECRAFT_HUD_FAIL", error);
        if (overlay != null) { overlay.close(); overlay = null; }
        mc.stop();
    }
}
