/*
 * Runs an isolated flat creative world that shows a WebGPU HTML page as an overlay centred in the
 * game window, either as a scripted self-test or as an interactive session. tick advances a static
 * phase counter once per tick: it prepares the native runtime, resizes the window, creates the
 * world, builds the overlay, polls page state through evaluate futures, runs the checks, then
 * closes and verifies native cleanup. The input hooks turn GUI coordinates into overlay pixels
 * while the overlay owns the cursor, and render draws it each frame. Every field is static and
 * shared by these entry points, and any throwable ends in fail, which stops the game.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AssetDocument;
import com.melmetor.browser.AssetResolver;
import com.melmetor.browser.ExperimentalWebGpu;
import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.ViewSize;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Isolated test world that shows the WebGPU kinetic lab as an in-game overlay. */
public final class CbnGpuShowcase {
    /**
     * Read once from a system property. When false, every public hook returns early and the game
     * behaves normally.
     */
    public static final boolean ENABLED = Boolean.getBoolean("cbn.webgpu.showcase");
    /**
     * Selects the scripted phases 6 to 15 and the 2400-tick deadline. Otherwise the interactive
     * polling phases 50 and 51 run.
     */
    private static final boolean AUTO = Boolean.getBoolean("cbn.webgpu.showcaseAutoTest");
    /**
     * Viewport size in physical pixels. Phase 0 rejects more than 2048 per side or 2,097,152
     * pixels in total, so 2048x1024 passes and 2048x2048 fails.
     */
    private static final int WIDTH = Integer.getInteger("cbn.webgpu.demoWidth", 1280);
    private static final int HEIGHT = Integer.getInteger("cbn.webgpu.demoHeight", 720);
    private static final Logger LOG = LoggerFactory.getLogger("CBN-GPU-Lab");
    /**
     * Set in phase 3 and cleared by close or fail. ownsCursor and render depend on it being
     * non-null.
     */
    private static CbnGpuOverlay overlay;
    /**
     * phase 99 is terminal, 50 and 51 poll interactively, and 70 to 72 follow the benchmark. wait
     * counts ticks within a phase and is reset on entry. continuousDraws counts frames that
     * extract actually drew.
     */
    private static int phase, ticks, wait, continuousDraws;
    /**
     * Step count recorded in phase 9 and compared in phase 11 to prove the paused simulation did
     * not advance.
     */
    private static int pausedSteps;
    /**
     * primed turns on after the first drawn frame. movePending lets many cursor events collapse
     * into one move per rendered frame.
     */
    private static boolean primed, closing, movePending;
    private static int pointerX, pointerY;
    /**
     * Window geometry recorded when a screenshot is requested, then checked against the saved
     * image in verifyCapture.
     */
    private static int captureX, captureY, captureWidth, captureHeight;
    /**
     * The page evaluation being waited on. Most phases act only once it is done. During closing it
     * holds the native status request instead.
     */
    private static CompletableFuture<String> probe;
    private static CompletableFuture<Void> stopped;
    private static JsonObject auditBefore;
    /**
     * PNG files present before the last capture, so the new screenshot is found by set difference.
     */
    private static Set<Path> oldScreens = Set.of();
    private static NativeCallbacks callbacks;
    /**
     * Counts lab.close callbacks. A scripted run requires exactly one.
     */
    private static int closeCallbacks;
    /**
     * A nanoTime value 30 seconds after the page became ready, bounding the startup polling in
     * phase 5.
     */
    private static long readyDeadline;
    /**
     * Evaluation that yields an element centre. clickSent prevents the synthetic click from being
     * delivered twice.
     */
    private static CompletableFuture<String> pendingClick;
    private static boolean clickSent;

    private CbnGpuShowcase() {}

    /**
     * Re-reads the property on every call and defaults to srgb. Any other value throws, which
     * inside tick goes through fail. The value is injected into the page in phase 3 and compared
     * with the page's report in phase 5.
     */
    static String canvasColorSpace() {
        String value = System.getProperty("cbn.webgpu.labColorSpace", "srgb");
        if (!value.equals("srgb") && !value.equals("display-p3")) {
            throw new IllegalArgumentException("Lab canvas color space must be srgb or display-p3");
        }
        return value;
    }

    public static boolean ownsCursor() { return ENABLED && overlay != null && !closing; }
    /**
     * Input counts only when the overlay owns the cursor and the event comes from the game's own
     * window.
     */
    private static boolean input(long window) { return ownsCursor() && window == Minecraft.getInstance().getWindow().handle(); }
    /**
     * Scales a GUI coordinate to physical pixels, then removes the centring offset. For example,
     * gui 400 at scale 2 in a 1920-wide window gives 800 - 320 = 480.
     */
    private static int x(double gui) {
        return (int) Math.round(gui * Minecraft.getInstance().getWindow().getGuiScale()) - offsetX();
    }
    private static int y(double gui) {
        return (int) Math.round(gui * Minecraft.getInstance().getWindow().getGuiScale()) - offsetY();
    }
    /**
     * Centres the viewport. When the window is narrower than WIDTH, the offset clamps to 0 and the
     * overlay is pinned to the left edge.
     */
    private static int offsetX() {
        return Math.max(0, (Minecraft.getInstance().getWindow().getWidth() - WIDTH) / 2);
    }
    private static int offsetY() {
        return Math.max(0, (Minecraft.getInstance().getWindow().getHeight() - HEIGHT) / 2);
    }
    /**
     * Only records the position. render sends the move so the overlay receives at most one per
     * frame.
     */
    public static void move(long window, double guiX, double guiY) {
        if (input(window)) { pointerX = x(guiX); pointerY = y(guiY); movePending = true; }
    }
    /**
     * Maps GLFW left, right and middle (0, 1, 2) to native codes 1, 3 and 2. Other buttons are
     * ignored but still consumed. The first mouse argument is the event kind: 0 move, 1 press, 2
     * release. Returns true even after a failure, so the game never also handles the click.
     */
    public static boolean button(long window, int button, int action, double guiX, double guiY) {
        if (!input(window)) return false;
        try {
        int nativeButton = button == 0 ? 1 : button == 1 ? 3 : button == 2 ? 2 : 0;
        if (nativeButton != 0) {
            pointerX = x(guiX); pointerY = y(guiY);
            overlay.mouse(0, pointerX, pointerY, 0);
            // A move is sent first so the page sees the pointer at the press position.
            overlay.mouse(action == GLFW.GLFW_RELEASE ? 2 : 1, pointerX, pointerY, nativeButton);
        }
        return true;
        } catch (Throwable e) { fail(Minecraft.getInstance(), e); return true; }
    }
    /**
     * Wheel deltas are scaled by 45 and clamped to ±450, so dy 1.5 becomes 67 and dy 20 becomes
     * 450. A move is sent first so the scroll lands under the cursor.
     */
    public static boolean scroll(long window, double guiX, double guiY, double dx, double dy) {
        if (!input(window)) return false;
        try {
        overlay.mouse(0, x(guiX), y(guiY), 0);
        overlay.scroll((int)Math.max(-450, Math.min(450, dx * 45)), (int)Math.max(-450, Math.min(450, dy * 45)));
        return true;
        } catch (Throwable e) { fail(Minecraft.getInstance(), e); return true; }
    }
    /**
     * Swallows every key action while the overlay owns input, but only presses act. Escape closes
     * the showcase, mapped keys send a JSON action event, and other keys do nothing.
     */
    public static boolean key(long window, int action, KeyEvent event) {
        if (!input(window)) return false;
        if (action != GLFW.GLFW_PRESS) return true;
        String command = switch (event.key()) {
            case GLFW.GLFW_KEY_SPACE -> "pause";
            case GLFW.GLFW_KEY_I -> "burst";
            case GLFW.GLFW_KEY_G -> "gravity";
            case GLFW.GLFW_KEY_R -> "reset";
            case GLFW.GLFW_KEY_LEFT -> "left";
            case GLFW.GLFW_KEY_RIGHT -> "right";
            case GLFW.GLFW_KEY_UP -> "up";
            case GLFW.GLFW_KEY_DOWN -> "down";
            case GLFW.GLFW_KEY_O -> "orbit";
            default -> null;
        };
        try {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) close();
        else if (command != null) overlay.dispatchEvent("cbn.showcase-control", "{\"action\":\"" + command + "\"}");
        } catch (Throwable e) { fail(Minecraft.getInstance(), e); }
        return true;
    }
    /**
     * Text input is consumed while the overlay owns the cursor, so nothing reaches the game.
     */
    public static boolean character(long window) { return input(window); }

    /**
     * The pending move is flushed before extract so the page draws with the latest pointer.
     */
    public static void render(GuiGraphicsExtractor g) {
        if (!ENABLED || overlay == null || closing) return;
        try {
        if (movePending) { movePending = false; overlay.mouse(0, pointerX, pointerY, 0); }
        boolean drawn = overlay.extract(g, offsetX(), offsetY());
        if (primed) {
            // After the first drawn frame, a frame that draws nothing is fatal unless the
            // benchmark is running.
            need(drawn || CbnGpuBenchmark.active(), "GPU showcase skipped a visible game frame");
        }
        if (drawn) { primed = true; continuousDraws++; }
        } catch (Throwable e) {
            fail(Minecraft.getInstance(), e);
        }
    }

    /**
     * The per-tick state machine. Each phase waits for its condition or future, does its work, and
     * sets the next phase. Unmatched conditions simply wait for a later tick.
     */
    public static void tick(Minecraft mc, Path game) {
        if (!ENABLED || phase == 99) return;
        try {
        if (AUTO) need(++ticks < 2400, "Showcase deadline phase=" + phase);
        else ticks++;
        // Queued native callbacks, including the lab.close handler registered in phase 3, run from
        // here.
        if (callbacks != null) callbacks.dispatch(8);
        if (CbnGpuBenchmark.active()) CbnGpuBenchmark.tick();
        // Skipped while closing because overlay and pendingClick have been cleared.
        if (!closing) pumpClick();
        if (overlay != null) need(overlay.failure() == null, "GPU owner failure: " + overlay.failure());
        // Closing waits for the overlay to stop, requests native status once, and then requires
        // each listed counter to read zero.
        if (closing) {
            if (!stopped.isDone()) return;
            stopped.join();
            if (probe == null) {
                probe = ExperimentalWebGpu.nativeStatus();
                return;
            }
            if (!probe.isDone()) return;
            var status = probe.join();
            for (var zero : List.of("views=0", "resources=0", "pending=0", "surfaces=0",
                "surfaceBytes=0", "outstanding=0", "syncs=0", "callbackPayloads=0", "ntHandles=0")) {
                need(status.contains(zero), "Native cleanup " + zero + ": " + status);
            }
            var presentation = CbnGpuFrontTexture.presentationStats();
            // Every presentation that was registered must have been returned, with none still
            // pending.
            need(presentation.pending() == 0
                && presentation.registered() == presentation.returned(),
                "Actual completed GPU draws");
            if (AUTO) need(closeCallbacks == 1, "Exactly one actual native HTML exit callback");
            LOG.info("CBN_WEBGPU_MINECRAFT_SHOWCASE_{}: bodies=128 computeSubsteps=4 indexedGeometry=1 depth=1 shadowMap=768x768 continuousDraws={} queuedDraws={} completedDraws={} physicsAudit={} nativeCloseCallbacks={} trackedCleanup=0 CPUrenderTransport=0",
                AUTO ? "PASS" : "CLOSED", continuousDraws, presentation.registered(),
                presentation.returned(), auditBefore, closeCallbacks);
            // Setting phase 99 makes later ticks return at once while the game shuts down.
            phase = 99;
            mc.stop();
            return;
        }
        // The resolution check runs before anything native is prepared, so an oversized request
        // fails instead of being scaled.
        if (phase == 0) {
            need(WIDTH > 0 && HEIGHT > 0 && WIDTH <= 2048 && HEIGHT <= 2048 && (long) WIDTH * HEIGHT <= 2_097_152L,
                "Explicit demo resolution exceeds GPU cap; no silent downscale");
            mc.options.pauseOnLostFocus = false;
            mc.options.tutorialStep = TutorialSteps.NONE;
            ExperimentalWebGpu.prepare(game, Path.of(required("bundle")), required("pin"), Path.of(required("compiler")));
            phase = 1;
        } else if (phase == 1 && ticks > 100 && mc.gui.overlay() == null) {
            mc.getWindow().setWindowed(WIDTH, HEIGHT);
            // Keep the native HUD at GUI scale 2.
            mc.options.guiScale().set(2);
            mc.resizeGui();
            mc.options.renderDistance().set(4);
            mc.options.framerateLimit().set(CbnGpuBenchmark.ENABLED ? 240 : 60);
            if (CbnGpuBenchmark.ENABLED) mc.options.enableVsync().set(false);
            if (CbnGpuBenchmark.ENABLED) {
                mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
            }
            CreateWorldScreen.openFresh(mc, mc::stop);
            phase = 2;
        } else if (phase == 2 && mc.gui.screen() instanceof CreateWorldScreen screen) {
            var state = screen.getUiState();
            state.setName("CBN Kinetic Lab isolated test");
            state.setGenerateStructures(false);
            state.setAllowCommands(true);
            state.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
            state.setDifficulty(Difficulty.PEACEFUL);
            state.getNormalPresetList().stream().filter(p -> p.preset().is(WorldPresets.FLAT))
                .findFirst().ifPresent(state::setWorldType);
            var create = screen.children().stream().filter(c -> c instanceof Button b
                && b.getMessage().getString().equals("Create New World"))
                .map(c -> (Button) c).findFirst().orElseThrow();
            phase = 3;
            create.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        } else if (phase == 3 && mc.player != null && mc.gui.screen() == null && mc.gui.overlay() == null) {
            // Relative asset paths are resolved from classpath resources under
            // /assets/cbn/webgpu/.
            AssetResolver resolver = new AssetResolver("gpu-lab",
                path -> CbnGpuShowcase.class.getResourceAsStream("/assets/cbn/webgpu/" + path),
                List.of());
            AssetDocument document = resolver.document("cbn-assets://gpu-lab/kinetic-lab.html", List.of(
                "cbn-assets://gpu-lab/kinetic-lab.js", "cbn-assets://gpu-lab/override-checks.js",
                "cbn-assets://gpu-lab/indirect-checks.js", "cbn-assets://gpu-lab/layout-checks.js",
                "cbn-assets://gpu-lab/async-checks.js", "cbn-assets://gpu-lab/diagnostic-checks.js"));
            // Inserts the colour space as a window global before the closing head tag, ahead of
            // any script that follows the head.
            document = document.transformEntry(html -> html.replace("</head>",
                "<script>window.__cbnLabColorSpace='" + canvasColorSpace() + "';</script></head>"));
            overlay = new CbnGpuOverlay(game, Identifier.fromNamespaceAndPath("cbn", "kinetic_lab"),
                new ViewSize(WIDTH, HEIGHT), 1.0, document);
            callbacks = overlay.callbacks();
            // Counts each callback. A repeated call is still counted, but close itself does
            // nothing the second time.
            callbacks.register("lab.close", json -> { closeCallbacks++; close(); });
            // Releases held keys and mouse buttons so no game input stays pressed once the overlay
            // takes over.
            KeyMapping.releaseAll();
            ((CbnMouseReset) mc.mouseHandler).cbn$resetButtons();
            mc.mouseHandler.releaseMouse();
            phase = 4; wait = 0;
            LOG.info("CBN_WEBGPU_SHOWCASE_OPEN: {}x{} physical pixels, GUIscale=2 native HUD, automated={}", WIDTH, HEIGHT, AUTO);
        } else if (phase == 4 && overlay.ready().isDone()) {
            if (++wait <= 60) return;
            overlay.ready().join();
            readyDeadline = System.nanoTime() + 30_000_000_000L;
            probe = state(); phase = 5;
        } else if (phase == 5 && probe.isDone()) {
            var state = parsed();
            // Startup counts as done at page state 1 with more than 12 frames and more than 48
            // steps. Until then the page is polled again, subject to readyDeadline.
            if (state.get("state").getAsInt() == 1 && state.get("frames").getAsInt() > 12
                && state.get("steps").getAsInt() > 48) {
                need(state.get("colorSpace").getAsString().equals(canvasColorSpace()),
                    "Actual configured lab canvas color space");
                LOG.info("CBN_WEBGPU_CANVAS_COLOR_CONFIG_PASS: source={} presentation=srgb HDR=0",
                    canvasColorSpace());
                need(state.getAsJsonObject("standards").get("passed").getAsBoolean(), "Native shader override checks");
                LOG.info("CBN_WEBGPU_OVERRIDE_CHECKS_PASS: {}", state.get("standards"));
                need(state.getAsJsonObject("indirectStandards").get("passed").getAsBoolean(),
                    "Real GPU indirect output checks");
                LOG.info("CBN_WEBGPU_INDIRECT_CHECKS_PASS: {}", state.get("indirectStandards"));
                need(state.getAsJsonObject("layoutStandards").get("passed").getAsBoolean(),
                    "Real GPU explicit layout/dynamic offset checks");
                LOG.info("CBN_WEBGPU_LAYOUT_CHECKS_PASS: {}", state.get("layoutStandards"));
                need(state.getAsJsonObject("asyncStandards").get("passed").getAsBoolean(),
                    "Real native async compilation output checks");
                LOG.info("CBN_WEBGPU_ASYNC_CHECKS_PASS: {}", state.get("asyncStandards"));
                need(state.getAsJsonObject("diagnosticStandards").get("passed").getAsBoolean(),
                    "Real WGSL diagnostics and Unicode source positions");
                LOG.info("CBN_WEBGPU_DIAGNOSTICS_CHECKS_PASS: {}", state.get("diagnosticStandards"));
                // The benchmark takes over here, and phase 70 waits for it to finish.
                if (CbnGpuBenchmark.ENABLED) {
                    CbnGpuBenchmark.start(overlay, game);
                    phase = 70;
                    return;
                }
                if (AUTO) {
                    probe = overlay.evaluate("cbnShowcase.auditResult=null;cbnShowcase.audit();'audit queued'");
                    phase = 6; wait = 0;
                } else {
                    phase = 50;
                    LOG.info("CBN_WEBGPU_SHOWCASE_INTERACTIVE: drag/scroll camera, Space pause, I shockwave, G gravity, R reset, Esc exits this isolated test");
                }
            } else {
                need(System.nanoTime() < readyDeadline, "Real compute/3D/shadow startup deadline: " + state);
                probe = state();
            }
        } else if (phase == 6 && probe.isDone()) {
            if (++wait <= 10) return; probe.join(); probe = state(); phase = 7;
        } else if (phase == 7 && probe.isDone()) {
            JsonObject state = parsed();
            // A null auditResult means the audit is still running, so polling continues.
            if (state.get("auditResult").isJsonNull()) { probe = state(); return; }
            auditBefore = state.getAsJsonObject("auditResult");
            validAudit(auditBefore);
            need(auditBefore.get("pairContacts").getAsInt() > 0, "GPU pair collisions recorded");
            need(auditBefore.get("shadowPixels").getAsInt() > 100, "Actual GPU shadow map geometry coverage");
            // The screenshot is taken before pausing so verifyCapture sees the scene in motion.
            capture(mc, game); click("pause"); phase = 8; wait = 0;
        } else if (phase == 8) {
            if (++wait <= 12) return; probe = state(); phase = 9;
        } else if (phase == 9 && probe.isDone()) {
            JsonObject state = parsed();
            need(state.get("paused").getAsBoolean(), "Native HTML pause click");
            pausedSteps = state.get("steps").getAsInt();
            // Arms a shockwave while paused. Phase 11 then proves the step count did not change.
            probe = overlay.evaluate("cbnShowcase.control('burst');'armed'"); phase = 10; wait = 0;
        } else if (phase == 10) {
            if (!probe.isDone() || ++wait <= 12) return; probe = state(); phase = 11;
        } else if (phase == 11 && probe.isDone()) {
            JsonObject state = parsed();
            need(state.get("steps").getAsInt() == pausedSteps, "Paused GPU integration must not advance");
            // Resumes through a real click on the page button, and toggles gravity through a
            // control event.
            click("pause");
            overlay.dispatchEvent("cbn.showcase-control", "{\"action\":\"gravity\"}");
            phase = 12; wait = 0;
        } else if (phase == 12) {
            // Gives the simulation 30 ticks to move before the second audit.
            if (++wait <= 30) return;
            probe = overlay.evaluate("cbnShowcase.auditResult=null;cbnShowcase.audit();'audit queued'"); phase = 13; wait = 0;
        } else if (phase == 13) {
            if (!probe.isDone() || ++wait <= 10) return; probe = state(); phase = 14;
        } else if (phase == 14 && probe.isDone()) {
            JsonObject state = parsed();
            if (state.get("auditResult").isJsonNull()) { probe = state(); return; }
            JsonObject after = state.getAsJsonObject("auditResult");
            validAudit(after);
            need(!state.get("gravity").getAsBoolean() && !state.get("paused").getAsBoolean(), "Resume/gravity bridge controls");
            double beforeChecksum = auditBefore.get("checksum").getAsDouble();
            // The checksum must move by more than 0.05 from the first audit, showing the physics
            // state changed.
            need(Math.abs(after.get("checksum").getAsDouble() - beforeChecksum) > 0.05,
                "Actual GPU physics state changed after shockwave");
            LOG.info("CBN_WEBGPU_SHOWCASE_PHYSICS_PASS: before={} after={} pauseHeld=1 nativeClicks=1 bridgeControls=1",
                auditBefore, after);
            // Checks the screenshot from phase 7, takes another, and clicks exit. Phase 15 then
            // waits for lab.close.
            verifyCapture(game); capture(mc, game); click("exit"); phase = 15; wait = 0;
        } else if (phase == 15) {
            need(++wait < 80, "Native close callback deadline");
        } else if (phase == 50) {
            // Every 40 ticks the page state is fetched. It is parsed only so that a page error
            // becomes fatal.
            if (++wait % 40 == 0) { probe = state(); phase = 51; }
        } else if (phase == 51 && probe.isDone()) {
            parsed(); phase = 50;
        } else if (phase == 70 && CbnGpuBenchmark.done()) {
            probe = overlay.evaluate("cbnShowcase.auditResult=null;cbnShowcase.audit();'audit queued'"); phase = 71; wait = 0;
        } else if (phase == 71) {
            if (!probe.isDone() || ++wait <= 10) return; probe = state(); phase = 72;
        } else if (phase == 72 && probe.isDone()) {
            JsonObject state = parsed();
            if (state.get("auditResult").isJsonNull()) { probe = state(); return; }
            validAudit(state.getAsJsonObject("auditResult"));
            LOG.info("CBN_WEBGPU_BENCHMARK_AUDIT_PASS: {}", state.get("auditResult"));
            capture(mc, game); close();
        }
        } catch (Throwable e) {
            fail(mc, e);
        }
    }

    /**
     * Requires 128 valid bodies, a finite checksum, a floor minimum above -0.003 and a top speed
     * below 32.
     */
    private static void validAudit(JsonObject audit) {
        need(audit.get("valid").getAsInt() == 128, "128 finite GPU bodies");
        need(Double.isFinite(audit.get("checksum").getAsDouble()), "Finite GPU checksum");
        need(audit.get("minFloor").getAsDouble() > -0.003, "Floor nonpenetration");
        need(audit.get("maxSpeed").getAsDouble() < 32, "Bounded GPU velocity");
    }
    /**
     * Asks the page for the element's bounding-box centre. The future is kept both as probe and as
     * pendingClick.
     */
    private static void click(String id) {
        probe = overlay.evaluate("JSON.stringify((function(){var r=document.getElementById('" + id
            + "').getBoundingClientRect();return {x:Math.round(r.left+r.width/2),y:Math.round(r.top+r.height/2)};})())");
        pendingClick = probe; clickSent = false;
    }
    /**
     * Once the centre is known, sends a move, a press and a release with native button 1 at that
     * point, exactly once.
     */
    private static void pumpClick() {
        if (pendingClick == null || !pendingClick.isDone() || clickSent) return;
        var center = JsonParser.parseString(pendingClick.join()).getAsJsonObject();
        int x = center.get("x").getAsInt(), y = center.get("y").getAsInt();
        overlay.mouse(0, x, y, 0); overlay.mouse(1, x, y, 1); overlay.mouse(2, x, y, 1);
        clickSent = true; pendingClick = null;
    }
    /**
     * Delivers any resolved click before starting a new page-state evaluation.
     */
    private static CompletableFuture<String> state() {
        pumpClick();
        return overlay.evaluate("JSON.stringify(cbnShowcase)");
    }
    /**
     * Blocks on probe, which callers have already checked is done. A page state of -1 reports an
     * error.
     */
    private static JsonObject parsed() {
        JsonObject state = JsonParser.parseString(probe.join()).getAsJsonObject();
        need(state.get("state").getAsInt() != -1, "Page error: " + state); return state;
    }
    /**
     * A missing or blank property throws, which fails the run in phase 0.
     */
    private static String required(String key) {
        String value = System.getProperty("cbn.webgpu." + key, "");
        need(!value.isBlank(), "Missing showcase " + key); return value;
    }
    /**
     * Idempotent. The stopped future is taken before close so the closing branch of tick can wait
     * on it.
     */
    private static void close() {
        if (closing) return;
        CbnGpuBenchmark.cancel();
        closing = true; stopped = overlay.stopped(); overlay.close(); overlay = null; probe = null; pendingClick = null;
    }
    private static void need(boolean value, String message) { if (!value) throw new IllegalStateException(message); }
    /**
     * Returns a mutable set so verifyCapture can remove the older files. A missing screenshots
     * folder gives an empty set.
     */
    private static Set<Path> images(Path game) throws IOException {
        Path root = game.resolve("screenshots"); if (!Files.isDirectory(root)) return Set.of();
        try (var files = Files.list(root)) { return new HashSet<>(files.filter(p -> p.toString().endsWith(".png")).toList()); }
    }
    /**
     * Captures the file list and window geometry before grabbing, so the new file and its expected
     * size are known.
     */
    private static void capture(Minecraft mc, Path game) throws IOException {
        need(mc.gui.screen() == null, "Showcase pixel capture in gameplay");
        captureX = offsetX(); captureY = offsetY();
        captureWidth = mc.getWindow().getWidth(); captureHeight = mc.getWindow().getHeight();
        oldScreens = images(game); Screenshot.grab(mc, false);
    }
    private static void verifyCapture(Path game) throws IOException {
        Set<Path> files = images(game); files.removeAll(oldScreens);
        need(!files.isEmpty(), "Actual showcase screenshot");
        // The newest file is picked as the greatest path string.
        Path newest = files.stream().max(Comparator.comparing(Path::toString)).orElseThrow();
        BufferedImage image = ImageIO.read(newest.toFile());
        try {
            need(image.getWidth() == captureWidth && image.getHeight() == captureHeight,
                "Window changed DURING capture; reject mismatched viewport metadata");
            need(captureX + WIDTH <= captureWidth && captureY + HEIGHT <= captureHeight,
                "Full physical showcase viewport must fit the captured window");
            long lit = 0, teal = 0, coral = 0;
            // Samples every second pixel inside the viewport, inset from its edges. At 1280x720
            // that is x 330 to 1228 and y 110 to 588, so 450 by 240, or 108,000 samples.
            for (int y = 110; y < HEIGHT - 130; y += 2) {
                for (int x = 330; x < WIDTH - 50; x += 2) {
                    int c = image.getRGB(captureX + x, captureY + y);
                    int r = (c >> 16) & 255, g = (c >> 8) & 255, b = c & 255;
                    // A pixel counts as lit when its channel sum exceeds 190, teal when green
                    // beats red by more than 18 and exceeds 80, and coral when red beats green by
                    // more than 20 and exceeds 90.
                    if (r + g + b > 190) lit++;
                    if (g > r + 18 && g > 80) teal++;
                    if (r > g + 20 && r > 90) coral++;
                }
            }
            need(lit > 500 && teal > 100 && coral > 30, "Actual shaded mesh coverage: lit=" + lit + " teal=" + teal + " coral=" + coral);
            LOG.info("CBN_WEBGPU_SHOWCASE_PIXELS_PASS: lit={} teal={} coral={} capture={}x{} viewport={}x{} offset={},{}", lit, teal, coral,
                image.getWidth(), image.getHeight(), WIDTH, HEIGHT, captureX, captureY);
        } finally { image.flush(); }
    }
    /**
     * Does not set closing, so a failure skips the native cleanup checks and stops the game
     * directly.
     */
    private static void fail(Minecraft mc, Throwable e) {
        CbnGpuBenchmark.cancel();
        phase = 99; LOG.error("CBN_WEBGPU_MINECRAFT_HUD_FAIL: showcase", e);
        if (overlay != null) overlay.close(); overlay = null; mc.stop();
    }
}
