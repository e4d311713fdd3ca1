/*
 * Wraps a native browser view handle, created from an asset document or from an HTML string, and
 * confines its use to the thread that created it. check() rejects calls from other threads and
 * calls after the handle is zeroed. Page-side helpers are JavaScript resources evaluated lazily,
 * at most once per view, each guarded by its own flag. All exchange with the page goes through
 * evaluate(), which returns the script result as UTF-8 text. CPU views copy frames into caller
 * buffers through paint; GPU views advance through gpuTick, and their close may have to be
 * retried.
 */
package com.melmetor.browser;

import com.melmetor.core.BindingPatch;
import com.melmetor.core.JavaScriptEvent;
import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.PixelRect;
import com.melmetor.core.ViewSize;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

public final class BrowserView implements AutoCloseable {

    private final Thread owner = Thread.currentThread();
    private ViewSize size;
    /**
     * Zero means closed; check() rejects a zero handle, and tryClose treats it as already done.
     */
    private long handle;
    private boolean gpu;
    /**
     * Each install flag is set only after its script evaluated without throwing, so a failed
     * install is attempted again on the next call.
     */
    private boolean hostInstalled;
    private boolean bridgeInstalled;
    private boolean lifetimeInstalled;
    private boolean viewportsInstalled;
    private boolean graphicsInstalled;

    /** Creates an asset view rendered through the native GPU bridge. */
    static BrowserView gpu(
            Path directory,
            ViewSize size,
            AssetDocument document
    ) throws IOException {
        NativeRuntime.load(directory);
        // The runtime has to be loaded before availability can be queried.
        if (!NativeRuntime.gpuAvailable()) {
            throw new IOException(
                    "Experimental WebGPU unavailable: "
                            + NativeRuntime.gpuUnavailableReason()
            );
        }
        BrowserView view = new BrowserView(size);
        view.gpu = true;
        view.handle = Objects.requireNonNull(document).create(
                size.width(),
                size.height(),
                true
        );
        // A zero handle means creation failed; the view is discarded without anything to close.
        if (view.handle == 0) {
            throw new IOException("Could not create GPU asset view");
        }
        return view;
    }

    private BrowserView(ViewSize size) {
        this.size = Objects.requireNonNull(size);
    }

    /** Advances the GPU view once; returns whether it advanced. Installs the
     *  host bridge once the document is ready. */
    boolean gpuTick() {
        check();
        if (!gpu) {
            throw new IllegalStateException("Not a GPU view");
        }
        boolean advanced = NativeGpuBridge.tick(handle);
        // installHost returns at once after the first install, so calling it every tick once ready
        // costs only a flag test.
        if (documentReady()) {
            installHost();
        }
        return advanced;
    }

    /** Returns false while a GPU view cannot be destroyed yet. */
    boolean tryClose() {
        // Checked before check(), so closing an already closed view succeeds from any thread.
        if (handle == 0) {
            return true;
        }
        check();
        // If the native side refuses, the handle is kept and false tells the owner to retry later.
        if (gpu && !NativeGpuBridge.tryDestroy(handle)) {
            return false;
        }
        if (!gpu) {
            NativeBridge.destroy(handle);
        }
        // Zeroing the handle makes every later check() fail.
        handle = 0;
        return true;
    }

    public BrowserView(
            Path gameDirectory,
            ViewSize size,
            AssetDocument document
    ) throws IOException {
        this.size = Objects.requireNonNull(size);
        Objects.requireNonNull(document);
        NativeRuntime.load(gameDirectory);
        handle = document.create(size.width(), size.height());
        if (handle == 0) {
            throw new IOException("CBN could not create an asset view");
        }
    }

    public BrowserView(
            Path gameDirectory,
            ViewSize size,
            String trustedHtml
    ) throws IOException {
        this.size = Objects.requireNonNull(size);
        byte[] source = NativeRuntime.bytes(
                Objects.requireNonNull(trustedHtml)
        );
        // The 2 MiB limit (2,097,152) applies to the encoded bytes, not the characters, and is
        // tested before the runtime is loaded.
        if (source.length > 2 * 1024 * 1024) {
            throw new IllegalArgumentException("CBN page exceeds size limit");
        }
        NativeRuntime.load(gameDirectory);
        handle = NativeBridge.create(
                size.width(),
                size.height(),
                source
        );
        if (handle == 0) {
            throw new IOException("CBN could not create a browser view");
        }
    }

    /** Installs the graphics helper once and returns its probe result as JSON. */
    public String graphicsCapabilities() {
        check();
        if (!documentReady()) {
            throw new IllegalStateException("CBN document not ready");
        }
        // The helper must define CBNGraphics before probe() is called.
        if (!graphicsInstalled) {
            evaluate(BrowserGraphics.script());
            graphicsInstalled = true;
        }
        return evaluate("JSON.stringify(CBNGraphics.probe())");
    }

    /** Installs the viewport bridge once and returns the geometry for the given grants. */
    String nativeViewportGeometry(String grants) {
        check();
        // Unlike graphicsCapabilities, readiness is not checked here.
        if (!viewportsInstalled) {
            try (var in = BrowserView.class.getResourceAsStream(
                    "viewports.js"
            )) {
                if (in == null) {
                    throw new IllegalStateException(
                            "Missing native viewport bridge"
                    );
                }
                evaluate(new String(
                        in.readAllBytes(),
                        StandardCharsets.UTF_8
                ));
                viewportsInstalled = true;
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
        // grants is spliced in as a JavaScript expression, so the caller must pass well-formed
        // script text such as JSON.
        return evaluate(
                "window.__cbnNativeViewports(" + grants + ")"
        );
    }

    public boolean documentReady() {
        check();
        return NativeBridge.documentReady(handle);
    }

    public void hidden(boolean hidden) {
        check();
        // GPU views take only the native flag; the lifecycle script is never installed for them.
        if (gpu) {
            NativeBridge.hidden(handle, hidden);
            return;
        }
        // Before the document is ready only the native flag changes, and the page is told on a
        // later call once the script is in.
        if (!lifetimeInstalled && documentReady()) {
            try (
                    var stream = BrowserView.class.getResourceAsStream(
                            "lifetime.js"
                    )
            ) {
                if (stream == null) {
                    throw new IllegalStateException(
                            "Missing view lifecycle bridge"
                    );
                }
                evaluate(new String(
                        stream.readAllBytes(),
                        StandardCharsets.UTF_8
                ));
                lifetimeInstalled = true;
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
        }
        if (lifetimeInstalled) {
            // Boolean concatenation yields setHidden(true) or setHidden(false).
            evaluate(
                    "window.CBNViewLifetime.setHidden(" + hidden + ")"
            );
        }
        NativeBridge.hidden(handle, hidden);
    }

    public boolean bridgeReady() {
        check();
        if (bridgeInstalled) {
            return true;
        }
        if (!NativeBridge.documentReady(handle)) {
            return false;
        }
        // Six scripts are evaluated in a fixed order, starting with bridge.js.
        try {
            try (var input = BrowserView.class.getResourceAsStream(
                    "bridge.js"
            )) {
                if (input == null) {
                    throw new IllegalStateException(
                            "Missing CBN live bridge"
                    );
                }
                evaluate(new String(
                        input.readAllBytes(),
                        StandardCharsets.UTF_8
                ));
                try (var bindings = BrowserView.class.getResourceAsStream(
                        "bindings.js"
                )) {
                    if (bindings == null) {
                        throw new IllegalStateException(
                                "Missing CBN DOM bindings"
                        );
                    }
                    evaluate(new String(
                            bindings.readAllBytes(),
                            StandardCharsets.UTF_8
                    ));
                }
                try (var sounds = BrowserView.class.getResourceAsStream(
                        "sounds.js"
                )) {
                    if (sounds == null) {
                        throw new IllegalStateException(
                                "Missing CBN sound bindings"
                        );
                    }
                    evaluate(new String(
                            sounds.readAllBytes(),
                            StandardCharsets.UTF_8
                    ));
                }
                try (var display = BrowserView.class.getResourceAsStream(
                        "display.js"
                )) {
                    if (display == null) {
                        throw new IllegalStateException(
                                "Missing CBN display metrics"
                        );
                    }
                    evaluate(new String(
                            display.readAllBytes(),
                            StandardCharsets.UTF_8
                    ));
                }
                try (var time = BrowserView.class.getResourceAsStream(
                        "gametime.js"
                )) {
                    if (time == null) {
                        throw new IllegalStateException(
                                "Missing CBN game clock"
                        );
                    }
                    evaluate(new String(
                            time.readAllBytes(),
                            StandardCharsets.UTF_8
                    ));
                }
                try (var tweens = BrowserView.class.getResourceAsStream(
                        "tweens.js"
                )) {
                    if (tweens == null) {
                        throw new IllegalStateException(
                                "Missing CBN tween helper"
                        );
                    }
                    evaluate(new String(
                            tweens.readAllBytes(),
                            StandardCharsets.UTF_8
                    ));
                }
                // Set only after all six succeed; a missing resource partway leaves it false, and
                // the next call evaluates the whole sequence again from bridge.js.
                bridgeInstalled = true;
                return true;
            }
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public void bindings(BindingPatch patch) {
        if (!bridgeReady()) {
            throw new IllegalStateException("CBN document not ready");
        }
        // An empty patch sends nothing to the page.
        if (!patch.isEmpty()) {
            evaluate(patch.script());
        }
    }

    /** Passes the named callbacks and their generations to the page. */
    public void callbackCapabilities(
            List<NativeCallbacks.Capability> capabilities
    ) {
        if (!bridgeReady()) {
            throw new IllegalStateException("CBN document not ready");
        }
        // At most 64 entries are accepted, and every name must pass binding-path validation before
        // it is quoted.
        if (capabilities.size() > 64) {
            throw new IllegalArgumentException("Too many callbacks");
        }
        StringBuilder script = new StringBuilder("window.CBNHost._permissions([");
        for (NativeCallbacks.Capability capability : capabilities) {
            BindingPatch.validatePath(capability.name());
            // A comma goes in only when the previous char is not the opening bracket. Two
            // capabilities give `[[name1,gen1],[name2,gen2]]`, and an empty list gives
            // `_permissions([])`.
            if (script.charAt(script.length() - 1) != '[') {
                script.append(',');
            }
            script.append('[')
                    .append(JavaScriptEvent.quote(capability.name()))
                    .append(',')
                    .append(capability.generation())
                    .append(']');
        }
        evaluate(script.append("])").toString());
    }

    /** Drains up to four queued page callbacks, bounded by the remaining capacity.
     *  Each line is "generation\tname\tpayload". */
    public void drainCallbacks(NativeCallbacks callbacks) {
        // No check() runs before evaluate(); nothing is drained until the bridge is installed or
        // while the sink has no room.
        if (!bridgeInstalled || callbacks.remainingCapacity() == 0) {
            return;
        }
        // With remaining capacity 2, this asks for `_drain(2)`; with 10, it asks for 4.
        String wire = evaluate(
                "window.CBNHost._drain(" + Math.min(4, callbacks.remainingCapacity()) + ")"
        );
        // An empty result means the page had nothing queued.
        if (wire.isEmpty()) {
            return;
        }
        for (String line : wire.split("\\n")) {
            // A limit of 3 keeps tabs inside the payload, while newlines always split records. A
            // non-numeric generation makes parseLong throw.
            String[] fields = line.split("\\t", 3);
            if (fields.length != 3) {
                throw new IllegalStateException("Malformed CBN callback");
            }
            callbacks.offer(
                    fields[1],
                    Long.parseLong(fields[0]),
                    fields[2]
            );
        }
    }

    private void installHost() {
        if (hostInstalled) {
            return;
        }
        // A page without a document object leaves hostInstalled false, so the install is retried
        // on a later call.
        if (!"object".equals(evaluate("typeof document"))) {
            return;
        }
        try (
                var input = BrowserView.class.getResourceAsStream(
                        "host.js"
                )
        ) {
            if (input == null) {
                throw new IllegalStateException(
                        "Missing CBN host bridge"
                );
            }
            evaluate(new String(
                    input.readAllBytes(),
                    StandardCharsets.UTF_8
            ));
            hostInstalled = true;
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    public boolean paint(ByteBuffer rgba, boolean force) {
        // True when the native side rendered and returned a region.
        return paint(rgba, force, false) != null;
    }

    public PixelRect paint(
            ByteBuffer rgba,
            boolean force,
            boolean premultiplied
    ) {
        check();
        if (gpu) {
            throw new IllegalStateException(
                    "GPU view has no CPU surface; claim the native front on its "
                            + "consumer thread"
            );
        }
        // The buffer must be direct, writable and hold at least one full frame for the current
        // size from its position.
        if (!rgba.isDirect()
                || rgba.isReadOnly()
                || rgba.remaining() < size.rgbaBytes()) {
            throw new IllegalArgumentException("Expected writable direct RGBA buffer");
        }
        // Nothing is rendered, so null is returned and the buffer is untouched.
        if (!NativeBridge.render(handle, force)) {
            return null;
        }
        return PixelRect.unpack(
                NativeBridge.read(handle, rgba.slice(), force, premultiplied)
        );
    }

    public void resize(ViewSize size, double deviceScale) {
        check();
        Objects.requireNonNull(size);
        // The scale must be finite and between 0.1 and 8.0 inclusive.
        if (!Double.isFinite(deviceScale)
                || deviceScale < 0.1
                || deviceScale > 8.0) {
            throw new IllegalArgumentException("Invalid device scale");
        }
        NativeBridge.resize(
                handle,
                size.width(),
                size.height(),
                deviceScale
        );
        // Updated only after the native resize returns, so paint's buffer check follows the native
        // size.
        this.size = size;
    }

    public String evaluate(String trustedScript) {
        check();
        // This limit counts UTF-16 chars (1,048,576), unlike the byte limit on the HTML page.
        if (trustedScript.length() > 1024 * 1024) {
            throw new IllegalArgumentException("CBN script exceeds size limit");
        }
        return new String(
                NativeBridge.evaluate(
                        handle,
                        NativeRuntime.bytes(trustedScript)
                ),
                StandardCharsets.UTF_8
        );
    }

    public String dispatchEvent(String eventName, String detailJson) {
        return evaluate(JavaScriptEvent.dispatch(eventName, detailJson));
    }

    public void update() {
        check();
        NativeBridge.update(handle);
    }

    /** Passes the texture permission descriptor to the page's host bridge. */
    void texturePermissions(String json) {
        check();
        installHost();
        // json is spliced in verbatim. installHost may return without installing before the
        // document is ready, and the call is evaluated anyway.
        evaluate("window.__cbnTexturePermissions(" + json + ")");
    }

    /** Uploads RGBA pixels (four bytes per pixel) into the named texture slot. */
    public boolean pixels(
            String slot,
            ByteBuffer rgba,
            int width,
            int height
    ) {
        check();
        installHost();
        // Slot names allow lowercase letters, digits, underscore and hyphen, 1 to 64 chars. Long
        // arithmetic avoids int overflow: a 1920×1080 upload is 2,073,600 pixels and needs
        // 8,294,400 bytes. Read-only buffers pass this check.
        if (!slot.matches("[a-z0-9_-]{1,64}")
                || width < 1
                || height < 1
                || (long) width * height > 1920L * 1080L
                || !rgba.isDirect()
                || rgba.remaining() < (long) width * height * 4) {
            throw new IllegalArgumentException("Invalid texture slot");
        }
        return NativeBridge.pixels(
                handle,
                NativeRuntime.bytes(slot),
                rgba.slice(),
                width,
                height
        );
    }

    public void mouse(
            int kind,
            int x,
            int y,
            int button
    ) {
        check();
        NativeBridge.mouse(handle, kind, x, y, button);
    }

    public boolean editableInputFocused() {
        check();
        // Before the document is ready no element can have focus, so the answer is false.
        if (!NativeBridge.documentReady(handle)) {
            return false;
        }
        // The script returns true for content-editable elements, text areas, and inputs other than
        // the listed button-like types. Disabled or read-only elements give false, and the result
        // arrives as the string "true".
        return "true".equals(evaluate(
                "(function(){var e=document.activeElement;if(!e||e.disabled||e.readOnly)return false;"
                        + "if(e.isContentEditable)return true;var t=e.tagName;if(t==='TEXTAREA')return true;"
                        + "return t==='INPUT'&&!/^(button|checkbox|radio|range|file|color|hidden|image|"
                        + "submit|reset)$/.test(e.type)})()"
        ));
    }

    public void clearInputFocus() {
        check();
        // Before the document is ready nothing is blurred.
        if (NativeBridge.documentReady(handle)) {
            evaluate(
                    "if(document.activeElement&&document.activeElement.blur)"
                            + "document.activeElement.blur()"
            );
        }
    }

    public void focus(boolean focused) {
        check();
        NativeBridge.focus(handle, focused);
    }

    public void scroll(int dx, int dy) {
        check();
        NativeBridge.scroll(handle, dx, dy);
    }

    public void key(
            int kind,
            int virtualKey,
            int modifiers,
            String text
    ) {
        check();
        NativeBridge.key(
                handle,
                kind,
                virtualKey,
                modifiers,
                NativeRuntime.bytes(text)
        );
    }

    private void check() {
        // The thread test comes first, so use from another thread is reported even after close.
        if (owner != Thread.currentThread()) {
            throw new IllegalStateException("CBN view used off its owning thread");
        }
        if (handle == 0) {
            throw new IllegalStateException("CBN view is closed");
        }
    }

    @Override
    public void close() {
        // The handle stays open on failure, so the owner can call close again.
        if (!tryClose()) {
            throw new IllegalStateException(
                    "GPU close awaits actual consumer/GPU completion; retry on owner"
            );
        }
    }
}
