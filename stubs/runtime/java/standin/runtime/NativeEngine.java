package standin.runtime;

import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the native browser library (Ultralight) behind cbn_native.dll: the stand-in JNI
 * wrapper (stubs/runtime/native/cbn_native_standin.c) forwards every NativeBridge call to the
 * static method of the same name here. Each view handle owns one HtmlUnit page (see View); GPU
 * views (GpuEngine) are among them.
 */
final class NativeEngine {
    private static final Map<Long, View> VIEWS = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Pattern SCRIPT_SOURCE =
            Pattern.compile("(<script\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2", Pattern.CASE_INSENSITIVE);
    private static volatile String runtime;

    static {
        // Pages and their assets live under cbn-assets:// addresses; HtmlUnit needs them as URLs.
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("cbn-assets") ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL url) {
                    throw new UnsupportedOperationException("cbn-assets are served by their view");
                }
            });
        } catch (Error alreadySet) {
            // Another factory owns URL protocols; relative asset addresses still resolve.
        }
    }

    private NativeEngine() {}

    static void boot(byte[] root, byte[] cache) {
        runtime = new String(root, StandardCharsets.UTF_8);
    }

    static boolean booted() { return runtime != null; }

    static long create(int width, int height, byte[] html) {
        // A page given as HTML gets a placeholder address that nothing else is served under.
        return open(width, height, "https://cbn.invalid/index.html",
                Map.of("https://cbn.invalid/index.html", new View.Asset("text/html", html)));
    }

    static long createAssets(int width, int height, String mount, String entry,
                             String[] types, String[] paths, byte[][] values) {
        Map<String, View.Asset> files = new HashMap<>();
        for (int i = 0; i < paths.length; i++)
            files.put("cbn-assets://" + mount + "/" + paths[i], new View.Asset(types[i], values[i]));
        return open(width, height, "cbn-assets://" + mount + "/" + entry, files);
    }

    private static long open(int width, int height, String entry, Map<String, View.Asset> files) {
        if (runtime == null) throw new IllegalStateException("CBN runtime not booted");
        Map<String, View.Asset> served = new HashMap<>();
        files.forEach((address, asset) -> served.put(address, asset.type().equals("text/html")
                ? new View.Asset(asset.type(), inlineScripts(address, asset.bytes(), files)) : asset));
        try {
            View view = new View(width, height, entry, served);
            long handle = HANDLES.incrementAndGet();
            VIEWS.put(handle, view);
            return handle;
        } catch (java.io.IOException failed) {
            return 0;
        }
    }

    /**
     * HtmlUnit fetches external scripts over http, https, data and file only, so script sources
     * that name an asset of the view are handed over as data: addresses of the same bytes.
     */
    private static byte[] inlineScripts(String address, byte[] html, Map<String, View.Asset> files) {
        Matcher tag = SCRIPT_SOURCE.matcher(new String(html, StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        while (tag.find()) {
            View.Asset script;
            try { script = files.get(URI.create(address).resolve(tag.group(3)).toString()); }
            catch (IllegalArgumentException notAnAddress) { script = null; }
            String source = script == null ? tag.group(3)
                    : "data:text/javascript;base64," + Base64.getEncoder().encodeToString(script.bytes());
            tag.appendReplacement(out, Matcher.quoteReplacement(tag.group(1) + tag.group(2) + source + tag.group(2)));
        }
        return tag.appendTail(out).toString().getBytes(StandardCharsets.UTF_8);
    }

    static View view(long handle) {
        View view = VIEWS.get(handle);
        if (view == null) throw new IllegalStateException("Unknown CBN view handle " + handle);
        return view;
    }

    static void destroy(long handle) {
        View view = VIEWS.remove(handle);
        if (view != null) view.close();
    }

    static void resize(long handle, int width, int height, double scale) { view(handle).resize(width, height, scale); }

    static boolean render(long handle, boolean force) { return view(handle).render(force); }

    static long read(long handle, ByteBuffer target, boolean force, boolean premultiplied) {
        return view(handle).read(target, force, premultiplied);
    }

    static void update(long handle) { view(handle).update(); }

    static boolean documentReady(long handle) { return view(handle).ready(); }

    static long mountedAssetBytes() {
        return VIEWS.values().stream().mapToLong(View::assetBytes).sum();
    }

    static byte[] evaluate(long handle, byte[] script) {
        return view(handle).evaluate(new String(script, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    static void mouse(long handle, int kind, int x, int y, int button) { view(handle).mouse(kind, x, y, button); }

    static void key(long handle, int kind, int code, int modifiers, byte[] text) {
        view(handle).key(kind, code, modifiers, new String(text, StandardCharsets.UTF_8));
    }

    static void scroll(long handle, int dx, int dy) { view(handle).scroll(dx, dy); }

    static void focus(long handle, boolean focused) { view(handle).focus(focused); }

    static void hidden(long handle, boolean hidden) { view(handle).hidden(hidden); }

    /** Served as BrowserView calls it: the slot's name, its RGBA pixels, width and height. */
    static boolean pixels(long handle, byte[] slot, ByteBuffer rgba, int width, int height) {
        return view(handle).texture(new String(slot, StandardCharsets.UTF_8), rgba, width, height);
    }
}
