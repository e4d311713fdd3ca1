/*
 * Runs an opt-in developer overlay inside the Minecraft client that hosts WebGPU lab pages and a
 * native model/workbench view, driven by GLFW input hooks and a per-tick state machine. Key
 * presses choose a view code through select, which records the wanted view and closes whatever is
 * open. tick prepares the GPU runtime in the background, waits for any closing view to stop, and
 * only then opens the wanted one through open. Input handlers forward keys, characters, pointer
 * and scroll events to whichever overlay owns the cursor, converting GUI coordinates to page
 * pixels around a centred viewport. Any thrown failure goes to fail, which disables the tools for
 * the rest of the session.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AssetDocument;
import com.melmetor.browser.AssetResolver;
import com.melmetor.browser.ExperimentalWebGpu;
import com.melmetor.core.BindingPatch;
import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.ViewSize;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Development-only WebGPU lab/HUD activated by {@code -Dcbn.development=true}. */
public final class CbnGpuDevTools {
    /**
     * Read once when the class loads, so the system property must be set at JVM start; a false
     * value makes every public entry point return early or report nothing owned.
     */
    public static final boolean ENABLED = Boolean.getBoolean("cbn.development");
    private static final Logger LOG = LoggerFactory.getLogger("CBN-DevTools");
    /**
     * Created lazily by mappings and otherwise null, which is why key tests each mapping for null
     * before matching.
     */
    private static KeyMapping lab, hud, tools, models, textures, stencil, timestamps;
    /**
     * overlay is the GPU page that currently owns input; warmLab is a hidden Kinetic lab page
     * built ahead of time so that opening view 8 can adopt it instead of rebuilding it.
     */
    private static CbnGpuOverlay overlay, warmLab;
    private static CbnModelDevOverlay modelOverlay;
    private static NativeCallbacks callbacks;
    /**
     * Completes when the last closed view has shut down; tick opens nothing new until it is done.
     */
    private static CompletableFuture<Void> stopping;
    /**
     * Pending result of the periodic page health script for the open GPU view; null when no poll
     * is in flight.
     */
    private static CompletableFuture<String> health;
    /**
     * staging and warming are the two background preparation steps, in that order; each stays
     * non-null until tick observes its completion.
     */
    private static CompletableFuture<Path> staging;
    private static CompletableFuture<Void> warming;
    /**
     * Pending readiness probe of the hidden lab page, polled every 250 ms until it reports ready.
     */
    private static CompletableFuture<String> warmCheck;
    private static boolean labWarm;
    /**
     * Both are System.nanoTime instants: the 30-second limit for the hidden lab to become ready,
     * and the earliest time of its next readiness probe.
     */
    private static long warmDeadline, nextWarmCheck;
    private static Path game;
    // 0 none; 8 Kinetic lab; 9 compute-HUD smoke; 10 workbench;
    // 11 model previews; 12 texture lab; 13 stencil/query lab;
    // 14 timestamp lab.
    private static int current, wanted, width, height, x, y, clicks;
    /**
     * failed is never cleared once set, so it switches the tools off for the rest of the session;
     * suppressCharacter swallows the character event that follows a hotkey press so the letter is
     * not typed anywhere.
     */
    private static boolean prepared, configured, failed, moved, suppressCharacter;
    private static boolean textEditing, healthReported;
    /**
     * Status text passed to each newly opened view; updated at every preparation step.
     */
    private static String gpuStatus = "Preparing packaged WebGPU capability in the background…";
    private static long nextHealth;
    private CbnGpuDevTools() {}
    /**
     * Returns an empty array when disabled so nothing is registered. The lab null check makes the
     * category and the seven mappings get created only once, and later calls return the same
     * instances in a new array.
     */
    public static KeyMapping[] mappings() {
        if (!ENABLED) return new KeyMapping[0];
        if (lab == null) {
            var category = KeyMapping.Category.register(
                    Identifier.fromNamespaceAndPath("cbn", "development"));
            lab = new KeyMapping("key.cbn.kinetic_lab", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, category);
            models = new KeyMapping("key.cbn.model_previews", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, category);
            textures = new KeyMapping("key.cbn.texture_lab", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, category);
            stencil = new KeyMapping("key.cbn.stencil_lab", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, category);
            timestamps = new KeyMapping("key.cbn.timestamp_lab", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_M, category);
            hud = new KeyMapping("key.cbn.gpu_hud", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F9, category);
            tools = new KeyMapping("key.cbn.dev_tools", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F10, category);
        }
        return new KeyMapping[]{lab, models, textures, stencil, timestamps, hud, tools};
    }

    /**
     * True while either kind of view is open; input handlers forward events only in that state.
     */
    public static boolean ownsCursor() { return ENABLED && (overlay != null || modelOverlay != null); }
    /**
     * Reports whether the tools hold or may still claim the GPU: before configuration, while
     * staging or warming runs, or once warmup succeeded. It is false after a failure, and after a
     * preparation failure once no background step remains.
     */
    public static boolean reserved() {
        return ENABLED && !CbnGpuShowcase.ENABLED && !CbnGpuHudSmoke.ENABLED && !failed
                && (!configured || staging != null || warming != null || prepared);
    }

    private static boolean input(long window) {
        return ownsCursor() && window == Minecraft.getInstance().getWindow().handle();
    }
    /**
     * Returns true when the event is consumed. Hotkeys are tested first so they work even with a
     * view open, but not while a text field has focus, so typing C or V into a field does not
     * switch views.
     */
    public static boolean key(long window, int action, KeyEvent event) {
        if (!ENABLED || CbnGpuShowcase.ENABLED || CbnGpuHudSmoke.ENABLED || failed
                || window != Minecraft.getInstance().getWindow().handle()) return false;
        // Each press or repeat clears the suppression that a previous hotkey set; a release leaves
        // it unchanged so the hotkey's own character event is still swallowed.
        if (action != GLFW.GLFW_RELEASE) suppressCharacter = false;
        int opened = modelOverlay != null && modelOverlay.textFocused()
                || (current == 8 || current == 10) && textEditing ? 0
                : lab != null && lab.matches(event) ? 8
                : models != null && models.matches(event) ? 11
                : textures != null && textures.matches(event) ? 12
                : stencil != null && stencil.matches(event) ? 13
                : timestamps != null && timestamps.matches(event) ? 14
                : hud != null && hud.matches(event) ? 9
                : tools != null && tools.matches(event) ? 10 : 0;
        // A matched hotkey is consumed for press, repeat and release, but only the press toggles
        // the view, so holding the key does not flip it repeatedly.
        if (opened != 0) {
            suppressCharacter = true;
            if (action == GLFW.GLFW_PRESS) select(opened);
            return true;
        }
        if (!input(window)) return false;
        // Escape always closes the open view instead of reaching the page or the game.
        if (action == GLFW.GLFW_PRESS && event.key() == GLFW.GLFW_KEY_ESCAPE) {
            select(0); return true;
        }
        if (modelOverlay != null) { modelOverlay.key(action, event); return true; }
        // In the Kinetic lab, outside a text field, these keys become scene controls sent on press
        // only; their repeats and releases are still consumed so the page never sees them as
        // ordinary keys.
        if (current == 8 && !textEditing) {
            String control = switch (event.key()) {
                case GLFW.GLFW_KEY_SPACE -> "pause";
                case GLFW.GLFW_KEY_LEFT -> "left";
                case GLFW.GLFW_KEY_RIGHT -> "right";
                case GLFW.GLFW_KEY_UP -> "up";
                case GLFW.GLFW_KEY_DOWN -> "down";
                case GLFW.GLFW_KEY_G -> "gravity";
                case GLFW.GLFW_KEY_O -> "orbit";
                case GLFW.GLFW_KEY_I -> "burst";
                case GLFW.GLFW_KEY_R -> "reset";
                default -> null;
            };
            if (control != null) {
                if (action == GLFW.GLFW_PRESS)
                    overlay.dispatchEvent("cbn.showcase-control",
                            "{\"action\":\"" + control + "\"}");
                return true;
            }
        }
        // Turns the GLFW key into the legacy DOM keyCode numbering. Printable GLFW keys below
        // Escape keep their value (A is 65), GLFW_KEY_UNKNOWN (-1) is clamped to 0, and any other
        // key such as F1 becomes 0.
        int virtual = switch (event.key()) {
            case GLFW.GLFW_KEY_TAB -> 9;
            case GLFW.GLFW_KEY_ENTER -> 13;
            case GLFW.GLFW_KEY_BACKSPACE -> 8;
            case GLFW.GLFW_KEY_DELETE -> 46;
            case GLFW.GLFW_KEY_LEFT -> 37;
            case GLFW.GLFW_KEY_UP -> 38;
            case GLFW.GLFW_KEY_RIGHT -> 39;
            case GLFW.GLFW_KEY_DOWN -> 40;
            case GLFW.GLFW_KEY_INSERT -> 45;
            case GLFW.GLFW_KEY_HOME -> 36;
            case GLFW.GLFW_KEY_END -> 35;
            case GLFW.GLFW_KEY_PAGE_UP -> 33;
            case GLFW.GLFW_KEY_PAGE_DOWN -> 34;
            default -> event.key() < GLFW.GLFW_KEY_ESCAPE ? Math.max(0, event.key()) : 0;
        };
        // Rebuilds modifier bits for the page: Shift becomes 8, Control keeps its GLFW bit 2, Alt
        // becomes 1 and Super becomes 4. For example Shift+Ctrl gives 8 | 2 = 10.
        int glfw = event.modifiers();
        int modifiers = ((glfw & GLFW.GLFW_MOD_SHIFT) != 0 ? 8 : 0) | (glfw & GLFW.GLFW_MOD_CONTROL)
                | ((glfw & GLFW.GLFW_MOD_ALT) != 0 ? 1 : 0) | ((glfw & GLFW.GLFW_MOD_SUPER) != 0 ? 4 : 0);
        // Release is sent as event type 1; press and repeat are both sent as type 2.
        overlay.key(action == GLFW.GLFW_RELEASE ? 1 : 2, virtual, modifiers, "");
        // GLFW sends no character event for Enter, so while editing text in the workbench a
        // carriage return character (type 3) is sent as well. Shift, Alt or Super suppress it,
        // while Control does not.
        if (current == 10 && textEditing && event.key() == GLFW.GLFW_KEY_ENTER
                && action != GLFW.GLFW_RELEASE && (glfw & (GLFW.GLFW_MOD_SHIFT | GLFW.GLFW_MOD_ALT | GLFW.GLFW_MOD_SUPER)) == 0)
            overlay.key(3, 13, modifiers, "\r");
        return true;
    }
    /**
     * When no view owns input it still returns suppressCharacter, so the character of the hotkey
     * that just closed a view is swallowed rather than passed to the game.
     */
    public static boolean character(long window, String text) {
        if (!input(window)) return suppressCharacter;
        if (!suppressCharacter) {
            if (modelOverlay != null) modelOverlay.character(text);
            else overlay.key(3, 0, 0, text);
        }
        return true;
    }
    /**
     * Centres the viewport in the window, clamped at 0. A 1920-pixel window with a 1280-pixel
     * viewport gives an offset of 320.
     */
    private static int offsetX() { return Math.max(0, (Minecraft.getInstance().getWindow().getWidth() - width) / 2); }
    private static int offsetY() { return Math.max(0, (Minecraft.getInstance().getWindow().getHeight() - height) / 2); }
    /**
     * Converts a GUI-scaled coordinate to a viewport pixel. At GUI scale 2 with offset 320, gui
     * 400 becomes 800 - 320 = 480; points left of the viewport come out negative.
     */
    private static int cssX(double gui) {
        return (int) Math.round(gui * Minecraft.getInstance().getWindow().getGuiScale()) - offsetX();
    }
    private static int cssY(double gui) {
        return (int) Math.round(gui * Minecraft.getInstance().getWindow().getGuiScale()) - offsetY();
    }
    /**
     * For GPU views this only records the position; render sends it once per frame, so several
     * moves between frames collapse into one event.
     */
    public static void move(long window, double gx, double gy) {
        if (input(window)) {
            if (modelOverlay != null) modelOverlay.move(gx, gy);
            else { x = cssX(gx); y = cssY(gy); moved = true; }
        }
    }
    /**
     * GPU pages receive left, middle and right as buttons 1, 2 and 3. Other buttons are consumed
     * without being forwarded.
     */
    public static boolean button(long window, int glfwButton, int action, double gx, double gy) {
        if (!input(window)) return false;
        if (modelOverlay != null) { modelOverlay.button(glfwButton, action, gx, gy); return true; }
        int button = glfwButton == GLFW.GLFW_MOUSE_BUTTON_LEFT ? 1
                : glfwButton == GLFW.GLFW_MOUSE_BUTTON_RIGHT ? 3
                : glfwButton == GLFW.GLFW_MOUSE_BUTTON_MIDDLE ? 2 : 0;
        if (button != 0) {
            // A left press in the lab or workbench assumes a text field may have been focused,
            // which blocks hotkeys until the page's dev.inputFocus callback reports the actual
            // state.
            if ((current == 8 || current == 10) && button == 1 && action == GLFW.GLFW_PRESS)
                textEditing = true;
            // A move event at the click position is sent before the button event so the page
            // hit-tests the point under the pointer.
            x = cssX(gx); y = cssY(gy); overlay.mouse(0, x, y, 0);
            overlay.mouse(action == GLFW.GLFW_RELEASE ? 2 : 1, x, y, button);
        }
        return true;
    }
    public static boolean scroll(long window, double gx, double gy, double dx, double dy) {
        if (!input(window)) return false;
        if (modelOverlay != null) modelOverlay.scroll(gx, gy, dx, dy);
        else {
            overlay.mouse(0, cssX(gx), cssY(gy), 0);
            // Scroll steps are scaled by 45 and clamped to ±450 per event: dy = 1 sends 45, while
            // dy = 20 would be 900 and is cut to 450.
            overlay.scroll((int) Math.max(-450, Math.min(450, dx * 45)),
                    (int) Math.max(-450, Math.min(450, dy * 45)));
        }
        return true;
    }

    /**
     * Only records the wanted view and closes what is open; tick opens the new view after shutdown
     * completes. Choosing the view already shown sets wanted to 0, so every hotkey toggles its
     * view.
     */
    private static void select(int nextView) {
        wanted = nextView == current ? 0 : nextView;
        textEditing = false;
        // Leaving or skipping the lab after warmup means the warm lab page will not be kept, and
        // the status text says so.
        if (prepared && wanted != 8 && (warmLab != null || current == 8)) {
            gpuStatus = "Native GPU producer is warm; Kinetic page has been retired and will be recreated on its next open.";
            labWarm = false;
        }
        // The hidden lab is kept only while the lab itself is wanted; otherwise it is closed and
        // its stop future recorded so tick waits for it.
        if (warmLab != null && wanted != 8) {
            stopping = warmLab.stopped(); warmLab.close(); warmLab = null;
            warmCheck = null; labWarm = false;
        }
        // Closes the open view and clears everything tied to it, including current, so the next
        // open starts clean. Held keys are released so none stays pressed after input returns to
        // the game.
        if (ownsCursor()) {
            stopping = overlay != null ? overlay.stopped() : modelOverlay.stopped();
            if (overlay != null) overlay.close();
            else modelOverlay.close();
            overlay = null;
            modelOverlay = null; callbacks = null; health = null; current = 0;
            KeyMapping.releaseAll(); moved = false;
        }
    }
    /**
     * Runs on every client tick as a staged state machine: configure once, finish staging, finish
     * warmup, wait for shutdown, track the hidden lab, open the wanted view, then service the open
     * one. Any throwable is handed to fail.
     */
    public static void tick() {
        if (!ENABLED || CbnGpuShowcase.ENABLED || CbnGpuHudSmoke.ENABLED) return;
        Minecraft mc = Minecraft.getInstance();
        try {
            // After a failure the only work left is waiting for the last shutdown and grabbing the
            // mouse back when no screen is open; a shutdown error is logged and not retried.
            if (failed) {
                if (stopping != null && stopping.isDone()) {
                    CompletableFuture<Void> retired = stopping; stopping = null;
                    try { retired.join();
                        if (mc.gui.screen() == null) mc.mouseHandler.grabMouse();
                    } catch (Throwable secondary) { LOG.error(
                        "CBN_DEVTOOLS_RETIRE_FAIL: GPU reservation retained; restart isolated test", secondary); }
                }
                return;
            }
            // Chooses the GPU source exactly once. Setting any one of the bundle, pin or compiler
            // properties selects the explicit path, and required then rejects a blank value among
            // them; with none set, the packaged runtime is staged in the background.
            if (!configured) {
                configured = true; game = mc.gameDirectory.toPath();
                if (Boolean.getBoolean("cbn.webgpu.softwareOnly")) {
                    gpuStatus = "Host explicitly selected software-only developer tools; GPU capability is not extracted or loaded.";
                    announceReady();
                } else if (List.of("bundle", "pin", "compiler").stream()
                        .anyMatch(k -> !System.getProperty("cbn.webgpu." + k, "").isBlank())) {
                    try {
                        ExperimentalWebGpu.prepare(game, Path.of(required("bundle")), required("pin"),
                                Path.of(required("compiler"))); beginWarmup();
                    } catch (Exception e) { preparationFailed(e); }
                } else {
                    staging = ExperimentalWebGpu.stagePackaged(game);
                    LOG.info("CBN_DEVTOOLS_PREPARING: jar-owned runtime; background extraction, then game GL selection and native-owner warmup; no keypress required");
                }
            }
            // The future is cleared before join so a failure reports once and is not seen again on
            // later ticks.
            if (staging != null && staging.isDone()) {
                CompletableFuture<Path> pending = staging; staging = null;
                try { ExperimentalWebGpu.preparePackaged(game, pending.join()); beginWarmup();
                } catch (Exception e) { preparationFailed(e); }
            }
            if (warming != null && warming.isDone()) {
                CompletableFuture<Void> pending = warming; warming = null;
                try { pending.join(); prepared = true;
                    gpuStatus = "Native GPU producer is warmed; preparing the hidden Kinetic page.";
                    announceReady();
                } catch (Exception e) { preparationFailed(e); }
                // The lab is prewarmed only when nothing else is waiting to open, so a requested
                // view is not delayed by building the hidden page.
                if (prepared && (wanted == 0 || wanted == 8)) prewarmLab(mc);
            }
            if (stopping != null) {
                // Returning here defers everything below, including opening a view and servicing
                // callbacks, until the closing view has fully stopped.
                if (!stopping.isDone()) return;
                stopping.join(); stopping = null;
                if (wanted == 0 && mc.gui.screen() == null) mc.mouseHandler.grabMouse();
            }
            if (warmLab != null && !labWarm) {
                if (warmLab.failure() != null) throw new IllegalStateException(
                        "Hidden lab owner failed", warmLab.failure());
                if (System.nanoTime() > warmDeadline) throw new IllegalStateException(
                        "Hidden lab preparation exceeded 30 seconds");
                if (warmCheck != null && warmCheck.isDone()) {
                    String check = warmCheck.join(); warmCheck = null;
                    if (check.startsWith("ERROR:")) throw new IllegalStateException(check);
                    // The probe returns ready:frames:steps. Ready with zero frames and zero steps
                    // means the hidden page is initialised and still parked; any other counts mean
                    // it has run while hidden, which is treated as a failure.
                    if (check.equals("ready:0:0")) {
                        labWarm = true;
                        gpuStatus = "WebGPU and Kinetic pipelines are prewarmed; hidden simulation is parked.";
                        LOG.info("CBN_DEVTOOLS_LAB_WARM: native WGSL pipelines prepared; hidden scene frames=0 computeSteps=0; no cursor takeover or CPU frame transport");
                    } else if (check.startsWith("ready:")) throw new IllegalStateException(
                            "Hidden lab advanced simulation: " + check);
                }
                // At most one probe is in flight, and a new one starts no sooner than 250 ms after
                // the last; nextWarmCheck starts at 0 so the first probe is sent at once.
                if (!labWarm && warmCheck == null && System.nanoTime() >= nextWarmCheck) {
                    nextWarmCheck = System.nanoTime() + 250_000_000L;
                    warmCheck = warmLab.evaluate("!window.cbnShowcase?'loading':"
                            + "cbnShowcase.state===-1?'ERROR:'+cbnShowcase.error:"
                            + "cbnShowcase.initialized?'ready:'+cbnShowcase.frames+':'+cbnShowcase.steps:"
                            + "'loading'");
                }
            }
            // A view opens only when none owns the cursor, preparation has settled, and for the
            // lab only once any hidden lab is ready. wanted is cleared first so a failed open is
            // not retried every tick.
            if (!ownsCursor() && wanted != 0 && staging == null && warming == null
                    && (wanted != 8 || warmLab == null || labWarm)) {
                int next = wanted; wanted = 0; open(mc, next);
            }
            if (callbacks != null) callbacks.dispatch(8);
            if (modelOverlay != null) {
                modelOverlay.tick();
                if (modelOverlay.failure() != null)
                    throw new IllegalStateException("Developer model owner failure", modelOverlay.failure());
            }
            if (overlay != null) {
                if (overlay.failure() != null) throw new IllegalStateException(
                        "Developer GPU owner failure", overlay.failure());
                if (health != null && health.isDone()) {
                    String status = health.join();
                    if (status.startsWith("ERROR:")) throw new IllegalStateException(status);
                    // The texture, stencil and timestamp pages return a JSON state. Readiness is
                    // logged once per open: state 1 is required, stencil also needs visible
                    // samples, and timestamps need at least one profile unless the feature is
                    // reported unsupported.
                    if ((current == 12 || current == 13 || current == 14) && !healthReported
                            && status.startsWith("{")) {
                        var object = JsonParser.parseString(status).getAsJsonObject();
                        if (object.get("state").getAsInt() == 1 && (current != 13
                                || object.get("visibleSamples").getAsLong() > 0)
                            && (current != 14 || !object.get("supported").getAsBoolean()
                                || object.get("profiles").getAsInt() > 0)) {
                            healthReported = true;
                            LOG.info(current == 14 ? "CBN_DEVTOOLS_TIMESTAMPS_READY: {}"
                                    : current == 13 ? "CBN_DEVTOOLS_STENCIL_READY: {}"
                                    : "CBN_DEVTOOLS_TEXTURES_READY: {}", status);
                        }
                    }
                    health = null;
                }
                // Polls the page every 2 seconds, and only when no earlier poll is pending.
                if (System.nanoTime() >= nextHealth && health == null) {
                    nextHealth = System.nanoTime() + 2_000_000_000L;
                    health = overlay.evaluate(
                            "(window.cbnShowcase&&cbnShowcase.state===-1)?'ERROR:'+cbnShowcase.error:"
                            + "(window.cbnGpuTest&&cbnGpuTest.state===-1)?'ERROR:'+cbnGpuTest.error:"
                            + (current != 12 && current != 13 && current != 14
                               ? "'ready'" : "JSON.stringify(window.cbnGpuTest||{state:0})"));
                }
            }
        } catch (Throwable t) { fail(t); }
    }

    private static void beginWarmup() {
        warming = ExperimentalWebGpu.warmup(game);
        gpuStatus = "Native GPU producer warming on its own thread…";
    }

    /**
     * The model and workbench views still open after this, because open falls back to the model
     * overlay whenever prepared is false.
     */
    private static void preparationFailed(Exception e) {
        prepared = false;
        gpuStatus = "WebGPU preparation unavailable. See CBN_DEVTOOLS_GPU_UNAVAILABLE in latest.log; model previews and software workbench remain available. "
                + "Correct setup and restart before changing native backends.";
        LOG.warn("CBN_DEVTOOLS_GPU_UNAVAILABLE", e); announceReady();
    }

    private static void announceReady() {
        LOG.info("CBN_DEVTOOLS_READY: -Dcbn.development=true; C Kinetic Lab / V registry models / B texture lab / "
                + "N stencil-query lab / M timestamp lab / F9 compute-HUD / F10 workbench; rebindable; GPUprepared={}; available={}",
                prepared, ExperimentalWebGpu.available());
    }

    /**
     * The hidden lab is built only if the configured viewport fits the current window; otherwise
     * the lab is built normally when first opened.
     */
    private static void prewarmLab(Minecraft mc) throws IOException {
        dimensions();
        if (width > mc.getWindow().getWidth() || height > mc.getWindow().getHeight()) return;
        warmLab = createGpuView(8); warmLab.visible(false); labWarm = false;
        warmDeadline = System.nanoTime() + 30_000_000_000L; nextWarmCheck = 0L;
    }

    /**
     * Viewport size comes from system properties with a default of 1280x720, and is re-read before
     * every GPU view is built.
     */
    private static void dimensions() {
        width = Integer.getInteger("cbn.webgpu.demoWidth", 1280);
        height = Integer.getInteger("cbn.webgpu.demoHeight", 720);
    }

    /**
     * Maps the view code to an asset namespace, page and script list read from the classpath under
     * /assets/cbn/webgpu. Any view without its own entry, such as 10, uses the gpu-hud namespace;
     * 10 then loads dev-tools.html and 9 loads hud-smoke.html.
     */
    private static CbnGpuOverlay createGpuView(int view) throws IOException {
        String namespace = view == 8 ? "gpu-lab" : view == 12 ? "gpu-textures"
                : view == 13 ? "gpu-stencil" : view == 14 ? "gpu-timestamps" : "gpu-hud";
        String page = view == 8 ? "kinetic-lab.html" : view == 12 ? "texture-lab.html"
                : view == 13 ? "stencil-lab.html" : view == 14 ? "timestamp-lab.html"
                : view == 9 ? "hud-smoke.html" : "dev-tools.html";
        AssetResolver assets = new AssetResolver(namespace,
                p -> CbnGpuDevTools.class.getResourceAsStream("/assets/cbn/webgpu/" + p), List.of());
        AssetDocument document = assets.document("cbn-assets://" + namespace + "/" + page,
                view == 8 ? List.of(
                "cbn-assets://gpu-lab/kinetic-lab.js",
                "cbn-assets://gpu-lab/override-checks.js",
                "cbn-assets://gpu-lab/indirect-checks.js",
                "cbn-assets://gpu-lab/layout-checks.js",
                "cbn-assets://gpu-lab/async-checks.js",
                "cbn-assets://gpu-lab/diagnostic-checks.js")
                : view == 12 ? List.of(
                "cbn-assets://gpu-textures/format-transfer-checks.js",
                "cbn-assets://gpu-textures/texture-lab.js")
                : view == 13 ? List.of(
                "cbn-assets://gpu-stencil/stencil-checks.js",
                "cbn-assets://gpu-stencil/stencil-lab.js")
                : view == 14 ? List.of("cbn-assets://gpu-timestamps/timestamp-checks.js",
                "cbn-assets://gpu-timestamps/timestamp-lab.js") : List.of());
        return new CbnGpuOverlay(game, Identifier.fromNamespaceAndPath("cbn", "developer_gpu"),
                new ViewSize(width, height), 1.0, document);
    }

    /**
     * Views 11, and every view when the GPU is not prepared, open in the native model overlay
     * using the requested view number. Both paths release held keys, reset mouse buttons and free
     * the cursor so the overlay receives raw input.
     */
    private static void open(Minecraft mc, int view) throws IOException {
        if (view == 11 || !prepared) {
            modelOverlay = new CbnModelDevOverlay(game, view, gpuStatus);
            current = view;
            callbacks = modelOverlay.callbacks();
            registerCallbacks();
            KeyMapping.releaseAll();
            ((CbnMouseReset) mc.mouseHandler).cbn$resetButtons();
            mc.mouseHandler.releaseMouse();
            LOG.info("CBN_DEVTOOLS_OPEN: mode={} CBN-owned native model/workbench overlay, no THC page ownership", view);
            return;
        }
        dimensions();
        // If the viewport does not fit the window, the view is dropped with a warning rather than
        // drawn partly off-screen.
        if (width > mc.getWindow().getWidth() || height > mc.getWindow().getHeight()) {
            LOG.warn("CBN dev viewport {}x{} does not fit {}x{}; enlarge window or set explicit demoWidth/demoHeight",
                    width, height, mc.getWindow().getWidth(), mc.getWindow().getHeight());
            wanted = 0; return;
        }
        // Adopting the prewarmed page only makes it visible, so its pipelines and DOM are reused.
        if (view == 8 && warmLab != null) {
            overlay = warmLab; warmLab = null; warmCheck = null; overlay.visible(true);
            gpuStatus = "Native GPU producer is warm; prewarmed Kinetic page is active.";
            LOG.info("CBN_DEVTOOLS_LAB_ADOPTED: hidden prewarmed page reused, no DOM/pipeline rebuild");
        } else {
            overlay = createGpuView(view);
        }
        overlay.focus(true);
        current = view;
        callbacks = overlay.callbacks();
        // Cleared on each open so the readiness log fires once for every open of a lab view.
        healthReported = false;
        registerCallbacks();
        // The click counter is static and never reset, so the count carries across opens of the
        // view.
        callbacks.register("hud.click", json -> {
                clicks++; overlay.bindings(new BindingPatch(Map.of("hud.title",
                "Game-thread callbacks: " + clicks))); });
        overlay.bindings(new BindingPatch(Map.of("hud.title",
                "CBN native bridge · click to test", "dev.status", gpuStatus,
                "dev.pacing", "Producer target: " + Integer.getInteger("cbn.webgpu.producerHz", 60)
                + " Hz (not measured FPS)")));
        KeyMapping.releaseAll();
        ((CbnMouseReset) mc.mouseHandler).cbn$resetButtons();
        mc.mouseHandler.releaseMouse();
        LOG.info("CBN_DEVTOOLS_OPEN: mode={} {}x{}; no THC page ownership", view, width, height);
    }

    /**
     * Registered on the callback set of each newly opened view. Callbacks may switch views through
     * select, and the same checks as the hotkeys apply.
     */
    private static void registerCallbacks() {
        callbacks.register("lab.close", json -> select(0));
        // Only the lab and workbench track text focus; a payload whose editable field is not a
        // boolean is rejected by throwing.
        callbacks.register("dev.inputFocus", json -> {
            if (current != 8 && current != 10) return;
            JsonElement editable = JsonParser.parseString(json).getAsJsonObject().get("editable");
            if (editable == null || !editable.isJsonPrimitive() || !editable.getAsJsonPrimitive().isBoolean())
                throw new IllegalArgumentException("Invalid developer input focus");
            textEditing = editable.getAsBoolean();
        });
        callbacks.register("dev.open", json -> {
            // Requesting the view that is already open closes it, because select toggles.
            int view = JsonParser.parseString(json).getAsJsonObject().get("mode").getAsInt();
            if (!List.of(0, 8, 9, 10, 11, 12, 13, 14).contains(view))
                throw new IllegalArgumentException("Unknown CBN development view");
            select(view);
        });
    }

    /**
     * Attaches the open view's own failure as suppressed unless it is the exception itself, so one
     * log entry carries both. Setting failed before select(0) keeps later ticks in the
     * retirement-only branch.
     */
    private static void fail(Throwable t) {
        Throwable owner = modelOverlay != null ? modelOverlay.failure()
                : overlay != null ? overlay.failure() : warmLab != null ? warmLab.failure() : null;
        if (owner != null && owner != t) t.addSuppressed(owner);
        failed = true;
        LOG.error("CBN_DEVTOOLS_FAIL: isolated development only", t); select(0); wanted = 0;
    }

    /**
     * nextStratum is called before drawing so the overlay is layered above the game GUI. The
     * coalesced pointer move is sent before the frame is extracted at the centring offsets.
     */
    public static void render(GuiGraphicsExtractor g) {
        if (ownsCursor()) try {
            g.nextStratum();
            if (modelOverlay != null) modelOverlay.render(g);
            else {
                if (moved) { moved = false; overlay.mouse(0, x, y, 0); }
                overlay.extract(g, offsetX(), offsetY());
            }
        } catch (Throwable t) { fail(t); }
    }

    /**
     * Reads cbn.webgpu.<key> and throws when it is absent or blank, so explicit configuration
     * needs all three values.
     */
    private static String required(String key) {
        String value = System.getProperty("cbn.webgpu." + key, "");
        if (value.isBlank()) throw new IllegalStateException("Missing -Dcbn.webgpu." + key);
        return value;
    }
}
