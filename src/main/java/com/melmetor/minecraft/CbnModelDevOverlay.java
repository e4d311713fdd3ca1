/*
 * Hosts a development-only HTML page in a CbnOverlay, translates Minecraft mouse and keyboard
 * input into browser input, and draws the page centered and shrunk to fit the window. The
 * constructor picks the page by mode (11 selects the model page), then creates the overlay, an
 * input controller that captures all input, the native display viewports and the initial bindings,
 * and tears these down in reverse if any step fails. tick drives the page each frame. It registers
 * four model viewport slots once the model page is ready and visible, runs one diagnostic script
 * and logs its result, and pushes the slot statuses as JSON at most every 250 ms. The mouse
 * handlers map GUI coordinates to page CSS pixels through the same layout that render uses to
 * place the page.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.BrowserInput;
import com.melmetor.core.BindingPatch;
import com.melmetor.core.InputCaptureMode;
import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.SurfaceLayout;
import com.melmetor.core.ViewLifetime;
import com.melmetor.core.ViewSize;
import com.google.gson.Gson;
import com.mojang.blaze3d.platform.Window;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

final class CbnModelDevOverlay implements AutoCloseable {
    private final CbnOverlay overlay;
    private final BrowserInput input;
    private final CbnDisplayViewports displays;
    /**
     * Viewport slots keyed by name in registration order, which stays empty except on the model
     * page.
     */
    private final Map<String, CbnDisplayViewports.Slot> slots = new LinkedHashMap<>();
    private final int width, height;
    private final boolean modelPage;
    /**
     * System.nanoTime deadline before which no new slot state is pushed.
     */
    private long nextState;
    /**
     * Pending result of the one-time page diagnostic, cleared once it has been logged.
     */
    private CompletableFuture<String> readyDiagnostic;
    private boolean diagnosed;

    CbnModelDevOverlay(Path game, int mode, String gpuStatus) throws IOException {
        if (!CbnGpuDevTools.ENABLED) throw new IllegalStateException("Development mode required");
        Window window = Minecraft.getInstance().getWindow();
        // The page size is the window minus 48, clamped to 320–1100 by 240–720 and fixed for the
        // overlay's lifetime, e.g. a 1920×1080 window gives 1100×720 and an 800×600 window gives
        // 752×552.
        width = Math.min(1100, Math.max(320, window.getWidth() - 48)); height = Math.min(720, Math.max(240, window.getHeight() - 48));
        String entry = mode == 11 ? "/assets/cbn/development/models.html" : "/assets/cbn/webgpu/dev-tools.html", html;
        try (var stream = CbnModelDevOverlay.class.getResourceAsStream(entry)) {
            if (stream == null) throw new IOException("CBN developer page missing: " + entry);
            html = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
        overlay = new CbnOverlay(game, Identifier.fromNamespaceAndPath("cbn", "developer_models"), width, height, html);
        BrowserInput createdInput = null; CbnDisplayViewports createdDisplays = null;
        try {
            // The callback ignores its argument and releases every Minecraft key mapping.
            createdInput = overlay.inputController(ignored -> KeyMapping.releaseAll()); createdInput.mode(InputCaptureMode.ALL);
            createdDisplays = new CbnDisplayViewports(overlay.nativeViewports(), (kind, id) -> true, true);
            overlay.bindings(new BindingPatch(Map.of("dev.status", gpuStatus,
                    "dev.pacing", "GPU runtime not selected; C opens setup information. V model previews work without WebGPU.")));
        } catch (Throwable failed) {
            // Attaches the overlay's recorded failure unless it is the same throwable that is
            // being rethrown.
            if (overlay.failure() != null && overlay.failure() != failed) failed.addSuppressed(overlay.failure());
            try { if (createdDisplays != null) createdDisplays.close(); if (createdInput != null) createdInput.close(); } finally { overlay.close(); }
            throw failed;
        }
        // The fields are assigned only after every step has succeeded.
        input = createdInput; displays = createdDisplays; modelPage = mode == 11;
    }
    NativeCallbacks callbacks() { return overlay.callbacks(); } CompletableFuture<Void> stopped() { return overlay.stopped(); }
    CompletableFuture<String> evaluate(String script) { return overlay.evaluate(script); } Throwable failure() { return overlay.failure(); }
    boolean textFocused() { return input.textFocused(); }
    private SurfaceLayout layout() {
        // ratio never exceeds 1, so the page shrinks to fit but never grows, e.g. a 752×552 page
        // in a 400×300 window gives min(0.532, 0.543), which is 0.532, and a drawn size of
        // 400×293.
        Window window = Minecraft.getInstance().getWindow(); double ratio = Math.min(1.0, Math.min((double) window.getWidth() / width, (double) window.getHeight() / height));
        int w = Math.max(1, (int) (width * ratio)), h = Math.max(1, (int) (height * ratio));
        // The view size is twice the page size at scale 2, and the left and top offsets center the
        // drawn rectangle in the window.
        return new SurfaceLayout(new ViewSize(width * 2, height * 2), 2, (window.getWidth() - w) / 2, (window.getHeight() - h) / 2, w, h);
    }
    void move(double gx, double gy) { SurfaceLayout layout = layout(); double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // The trailing flag tells the browser whether the pointer lies inside the page bounds.
        int x = layout.viewportCssX(gx, guiScale), y = layout.viewportCssY(gy, guiScale); input.mouseMove(x, y, x >= 0 && y >= 0 && x < width && y < height); }
    void button(int button, int action, double gx, double gy) { SurfaceLayout layout = layout(); double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // GLFW left, right and middle (0, 1, 2) map to browser buttons 1, 3 and 2, and any other
        // button is ignored.
        int x = layout.viewportCssX(gx, guiScale), y = layout.viewportCssY(gy, guiScale), nativeButton = button == 0 ? 1 : button == 1 ? 3 : button == 2 ? 2 : 0; if (nativeButton == 0) return;
        // A release is always forwarded, so a drag that ends outside the page still lets go.
        if (action == GLFW.GLFW_RELEASE) input.mouseUp(nativeButton, x, y); else input.mouseDown(nativeButton, x, y, x >= 0 && y >= 0 && x < width && y < height); }
    /**
     * The pointer is moved first so the wheel event lands at the current position; deltas are
     * scaled by 45 and clamped to ±450, e.g. dy=1 gives 45 and dy=12 gives 450.
     */
    void scroll(double gx, double gy, double dx, double dy) { move(gx, gy); SurfaceLayout layout = layout(); double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        int x = layout.viewportCssX(gx, guiScale), y = layout.viewportCssY(gy, guiScale); input.scroll((int) Math.max(-450, Math.min(450, dx * 45)),
                (int) Math.max(-450, Math.min(450, dy * 45)), x >= 0 && y >= 0 && x < width && y < height); }
    // GLFW navigation/editing keys are translated to browser virtual key codes.
    void key(int action, KeyEvent event) { int key = event.key(), physical = key >= 0 ? key : 512 + event.scancode(), virtual = key < 256 ? Math.max(0, key) : switch (key) {
        case GLFW.GLFW_KEY_ENTER -> 13; case GLFW.GLFW_KEY_TAB -> 9; case GLFW.GLFW_KEY_BACKSPACE -> 8; case GLFW.GLFW_KEY_INSERT -> 45;
        case GLFW.GLFW_KEY_DELETE -> 46; case GLFW.GLFW_KEY_RIGHT -> 39; case GLFW.GLFW_KEY_LEFT -> 37; case GLFW.GLFW_KEY_DOWN -> 40;
        case GLFW.GLFW_KEY_UP -> 38; case GLFW.GLFW_KEY_PAGE_UP -> 33; case GLFW.GLFW_KEY_PAGE_DOWN -> 34; case GLFW.GLFW_KEY_HOME -> 36;
        case GLFW.GLFW_KEY_END -> 35; default -> 0; };
        // Shift maps to 8, Alt to 1 and Super to 4, while Control keeps its GLFW bit, which has
        // the value 2.
        int glfwModifiers = event.modifiers(), mods = ((glfwModifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? 8 : 0) | (glfwModifiers & GLFW.GLFW_MOD_CONTROL)
            | ((glfwModifiers & GLFW.GLFW_MOD_ALT) != 0 ? 1 : 0) | ((glfwModifiers & GLFW.GLFW_MOD_SUPER) != 0 ? 4 : 0);
        if (action == GLFW.GLFW_RELEASE) input.keyUp(physical, mods); else input.keyDown(physical, virtual, mods); }
    void character(String text) { input.character(text); }
    /**
     * Window focus is reported before polling so the browser sees the current focus state on each
     * tick.
     */
    void tick() { input.applicationFocused(Minecraft.getInstance().isWindowActive()); input.poll();
        // Slots are registered once, only for the model page and only after the page is ready and
        // visible.
        if (modelPage && slots.isEmpty() && overlay.ready() && overlay.lifetime() == ViewLifetime.VISIBLE)
            for (String name : List.of("player", "cow", "block", "custom")) slots.put(name, displays.register(name));
        if (!diagnosed && overlay.ready()) { diagnosed = true; readyDiagnostic = overlay.evaluate(
                "JSON.stringify({width:innerWidth,height:innerHeight,main:document.querySelector('main').getBoundingClientRect().toJSON?document.querySelector('main').getBoundingClientRect().toJSON():String(document.querySelector('main').getBoundingClientRect().width),models:!!window.cbnModelLab})"); }
        // Checked for completion first, so join does not wait on the render loop.
        if (readyDiagnostic != null && readyDiagnostic.isDone()) { LoggerFactory.getLogger("CBN-DevTools").info(
                "CBN_DEVTOOLS_MODELS_READY: surfaceRevision={} {}", overlay.frameRevision(), readyDiagnostic.join()); readyDiagnostic = null; }
        // Throttled to one push per 250 ms, and skipped while the overlay cannot accept state.
        if (!slots.isEmpty() && System.nanoTime() >= nextState && overlay.acceptsState()) {
            nextState = System.nanoTime() + 250_000_000L; LinkedHashMap<String, String> states = new LinkedHashMap<>();
            slots.forEach((name, slot) -> states.put(name, slot.status())); overlay.state(new Gson().toJson(states)); } }
    /**
     * Uploads the latest frame before drawing. The pose undoes the GUI scale to work in window
     * pixels, then moves to the centered origin and scales by the fit ratio, so the page drawn at
     * its own size fills the layout rectangle.
     */
    void render(GuiGraphicsExtractor g) { overlay.upload(); SurfaceLayout layout = layout(); g.pose().pushMatrix();
        try { float inverse = (float) (1.0 / Minecraft.getInstance().getWindow().getGuiScale()); g.pose().scale(inverse, inverse);
            float fitScale = (float) layout.displayWidth() / width; g.pose().translate(layout.left(), layout.top()); g.pose().scale(fitScale, fitScale);
            overlay.draw(g, 0, 0, 0, 0, width, height);
            // The viewports are drawn in page coordinates under the same transform as the page.
            displays.draw(g, overlay.nativeSurfaceFrame(), new SurfaceLayout(layout.size(), 2, 0, 0, width, height)); }
        finally { g.pose().popMatrix(); } }
    /**
     * The overlay is closed in finally, so it is released even if closing the input or displays
     * throws.
     */
    @Override public void close() { try { input.close(); displays.close(); slots.clear(); } finally { overlay.close(); } }
}
