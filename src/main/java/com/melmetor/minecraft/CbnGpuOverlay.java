/*
 * Hosts an experimental WebGPU browser on the render thread and presents its frames in the GUI
 * under one fixed texture identifier. Each extract either claims a fresh frame lease from the
 * browser or keeps the retained one. It wraps that lease in a new per-frame front texture, blits
 * it at physical pixel size, and sets drawPending. The texture's post-draw callback, afterDraw,
 * clears drawPending, and until then extract refuses to run again. The retained lease is finished
 * only while hidden or closed and with no draw pending, so a lease is never released under an
 * in-flight draw. Most calls must come from the constructing thread, which must also be the render
 * thread.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AssetDocument;
import com.melmetor.browser.ExperimentalWebGpu;
import com.melmetor.browser.GpuBrowser;
import com.melmetor.browser.GpuFrontLease;
import com.melmetor.core.BindingPatch;
import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.ViewSize;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Stable extraction-time GPU presentation facade.
 *
 * <p>One stable logical {@link Identifier} is registered as a fresh {@link CbnGpuFrontTexture}
 * by every extraction. The retained browser frame is released only after the owner-thread
 * post-draw callback, or while hidden or closed.</p>
 */
public final class CbnGpuOverlay implements AutoCloseable {
    /**
     * Captured at construction; check compares every guarded call against this thread.
     */
    private final Thread owner = Thread.currentThread();
    private final Identifier id;
    private final GpuBrowser browser;
    private boolean closed;
    private boolean hidden;
    /**
     * Set once a texture is registered and cleared only by afterDraw; while true, extract returns
     * false and the lease cannot be retired.
     */
    private boolean drawPending;
    /**
     * Lease currently shown; it is kept across extractions so it can be repeated when no newer
     * frame exists.
     */
    private GpuFrontLease retained;

    /**
     * freshFrames counts new claims or replacements, repeatedFrames counts extractions that reused
     * the retained lease.
     */
    public record ContinuityStats(long freshFrames, long repeatedFrames, long completedDraws,
                                  boolean drawPending, boolean retained) {}
    private long freshFrames;
    private long repeatedFrames;
    private long completedDraws;

    public ContinuityStats continuityStats() {
        check();
        return new ContinuityStats(freshFrames, repeatedFrames, completedDraws,
                drawPending, retained != null);
    }

    public GpuBrowser.ProducerStats producerStats() {
        check();
        return browser.producerStats();
    }

    public CbnGpuOverlay(Path directory, Identifier textureId, ViewSize physicalSize,
                         double scale, AssetDocument document) {
        // Runs before any field is set, so construction off the render thread fails before a
        // browser is opened.
        check();
        this.id = Objects.requireNonNull(textureId);
        // The backend is checked before the browser opens, so a non-OpenGL device never starts
        // one.
        if (!"OpenGL".equals(RenderSystem.getDevice().getDeviceInfo().backendName())) {
            throw new IllegalStateException(
                    "Experimental shared presentation requires actual OpenGL game backend");
        }
        browser = ExperimentalWebGpu.open(directory, physicalSize, scale, document);
    }

    private void check() {
        if (Thread.currentThread() != owner || !RenderSystem.isOnRenderThread())
            throw new IllegalStateException("CBN GPU HUD host belongs to its creating render thread");
    }

    public CompletableFuture<Void> ready() { return browser.ready(); }
    public CompletableFuture<Void> stopped() { return browser.stopped(); }
    public Throwable failure() { return browser.failure(); }
    public void resize(ViewSize physical, double scale) { check(); browser.resize(physical, scale); }

    public void visible(boolean visible) {
        check();
        if (closed) return;
        hidden = !visible;
        browser.visible(visible);
        // If a draw is still pending, retirement is deferred to afterDraw, which calls
        // retireIfSafe again.
        if (hidden) retireIfSafe();
    }

    public CompletableFuture<String> evaluate(String script) { check(); return browser.evaluate(script); }
    public CompletableFuture<String> nativeStatus() { check(); return browser.nativeStatus(); }
    public NativeCallbacks callbacks() { check(); return browser.callbacks(); }
    public boolean bindings(BindingPatch patch) { check(); return browser.bindings(patch); }
    public CompletableFuture<String> dispatchEvent(String name, String detail) { check(); return browser.dispatchEvent(name, detail); }
    public void mouse(int kind, int cssX, int cssY, int button) { check(); browser.mouse(kind, cssX, cssY, button); }
    public void scroll(int x, int y) { check(); browser.scroll(x, y); }
    public void key(int kind, int key, int mods, String text) { check(); browser.key(kind, key, mods, text); }
    public void focus(boolean focused) { check(); browser.focus(focused); }

    /**
     * Register and draw a freshly claimed GPU frame, or repeat the retained one.
     *
     * @return {@code false} if the overlay is closed, hidden or still drawing, if no frame is
     *         available, or if the texture-manager front slot is busy
     */
    public boolean extract(GuiGraphicsExtractor graphics, int physicalX, int physicalY) {
        check();
        // State checks come before the failure check, so a closed, hidden or busy overlay returns
        // false rather than throwing.
        if (closed || hidden || drawPending || !CbnGpuFrontTexture.availableForGuiFrame()) return false;
        if (browser.failure() != null) throw new IllegalStateException("GPU overlay failed", browser.failure());

        if (retained == null) {
            // First frame: there is nothing to repeat, so no claimable frame means nothing is
            // drawn.
            retained = browser.tryClaim();
            if (retained == null) return false;
            freshFrames++;
        } else {
            GpuFrontLease next;
            try {
                // A null result means no newer frame, and the retained lease is shown again.
                next = retained.tryReplaceRetained();
            } catch (RuntimeException | Error failure) {
                // If the failure finished the lease, the reference is dropped so the next extract
                // claims afresh instead of reusing a finished lease.
                if (retained.isFinished()) retained = null;
                throw failure;
            }
            if (next != null) {
                retained = next;
                freshFrames++;
            } else {
                repeatedFrames++;
            }
        }

        GpuFrontLease lease = retained;
        CbnGpuFrontTexture texture =
                new CbnGpuFrontTexture(id, "CBN experimental GPU HUD", lease, this::afterDraw);
        try {
            texture.registerForThisGuiFrame();
        } catch (RuntimeException | Error failure) {
            // The texture is closed on a failed registration, and drawPending stays false, so a
            // later extract can try again.
            texture.close();
            throw failure;
        }
        drawPending = true;

        // Convert exact physical coordinates/size to GUI coordinates. At 1.0 this is identity.
        graphics.pose().pushMatrix();
        try {
            // Physical pixels become GUI units; at GUI scale 2 the factor is 0.5, so a
            // 400-pixel-wide lease spans 200 GUI units, which is still 400 screen pixels.
            float inverse = (float) (1.0 / Minecraft.getInstance().getWindow().getGuiScale());
            graphics.pose().scale(inverse, inverse);
            int width = lease.width(), height = lease.height();
            graphics.blit(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, id,
                    physicalX, physicalY, 0.0f, 0.0f, width, height,
                    width, height, width, height);
        } finally {
            graphics.pose().popMatrix();
        }
        return true;
    }

    private void afterDraw() {
        check();
        // Each registered texture should produce exactly one post-draw, so a second callback
        // indicates broken pairing.
        if (!drawPending) throw new IllegalStateException("Unexpected CBN GPU post-draw");
        drawPending = false;
        completedDraws++;
        retireIfSafe();
    }

    private void retireIfSafe() {
        // All three conditions must hold: only a hidden or closed overlay releases its lease, and
        // never during a pending draw.
        if ((closed || hidden) && !drawPending && retained != null) {
            retained.finishSampling();
            retained = null;
        }
    }

    @Override public void close() {
        check();
        if (closed) return;
        // closed is set before retireIfSafe so the lease is retired now if idle, or by afterDraw
        // once the pending draw completes.
        closed = true;
        retireIfSafe();
        browser.close();
    }
}
