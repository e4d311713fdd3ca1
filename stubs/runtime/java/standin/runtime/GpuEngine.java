package standin.runtime;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Stands in for the WebGPU part of the native browser library behind cbn_native_gpu.dll: the
 * stand-in JNI wrapper built with CBN_GPU forwards every NativeGpuBridge call to the static method
 * of the same name here, while the GPU views' NativeBridge calls reach NativeEngine, which holds
 * their pages like any other. A view's frame advances when its painted page changes or its
 * animation frames ran (counted by gpu/webgpu-canvas.js); each frame is published as a front, a
 * plain surface name and size without pixels that the consumer claims and returns. With the native
 * window output selected, the frames go to the output instead, which covers the game's GLFW
 * window (the process's window the native side finds for itself).
 */
final class GpuEngine {
    private static final Pattern HEAD = Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final List<String> SHADERS = List.of("shader_v2f_c4f_t2f.vs", "shader_v2f_c4f_t2f_t2f_d28f.vs",
            "shader_fill_path_frag.fs", "shader_fill_frag.fs");
    // All state below is guarded by the class lock; the page work of tick runs outside it.
    private static final Map<Long, Producer> PRODUCERS = new HashMap<>();
    private static volatile List<String> modules;
    private static boolean extended;
    private static long sessions, surfaceNames, published;
    /** The newest front not yet claimed; a newer one takes its place. */
    private static Front offered;
    private static boolean outputSelected, outputVisible, suspended;
    private static Producer outputView;
    private static long outputWidth, outputHeight, outputGeneration, presented, outputPending, displayQueries;

    private static final class Producer {
        final long handle, session = ++sessions, assets;
        final List<Front> fronts = new ArrayList<>();
        long generation;
        boolean hidden;
        String canvasFrames;

        Producer(long handle, long assets) {
            this.handle = handle;
            this.assets = assets;
        }
    }

    private static final class Front {
        final Producer owner;
        final long id = ++surfaceNames;
        final int width, height;
        long generation;
        boolean claimed;

        Front(Producer owner, int width, int height) {
            this.owner = owner;
            this.width = width;
            this.height = height;
        }

        /** session, front id, generation, texture, width, height; the surface's name is its texture. */
        long[] fields() { return new long[] {owner.session, id, generation, id, width, height}; }
    }

    private GpuEngine() {}

    static int abi() { return 2; }

    static void prepareModules(byte[] shaders, byte[] compiler, byte[] canvas, byte[] lifetime, byte[] modern) {
        prepared(shaders, compiler, modern, canvas, lifetime);
    }

    static void prepare(byte[] shaders, byte[] compiler, byte[] bootstrap) { prepared(shaders, compiler, null, bootstrap); }

    static void prepareWithCompiler(byte[] shaders, byte[] compiler, byte[] bootstrap, byte[] modern) {
        prepared(shaders, compiler, modern, bootstrap);
    }

    /** Checks the shaders and compilers the GPU start reads, then keeps the page modules. */
    private static void prepared(byte[] shaders, byte[] compiler, byte[] modern, byte[]... scripts) {
        List<Path> needed = new ArrayList<>();
        SHADERS.forEach(name -> needed.add(path(shaders).resolve(name)));
        needed.add(path(compiler).resolve("d3dcompiler_47.dll"));
        if (modern != null) needed.addAll(List.of(path(modern).resolve("dxcompiler.dll"), path(modern).resolve("dxil.dll")));
        for (Path file : needed)
            if (!Files.isRegularFile(file)) throw new IllegalStateException("WebGPU runtime file missing: " + file);
        List<String> sources = new ArrayList<>();
        for (byte[] script : scripts) sources.add(new String(script, StandardCharsets.UTF_8));
        modules = sources;
    }

    private static Path path(byte[] text) { return Path.of(new String(text, StandardCharsets.UTF_8)); }

    static boolean fallbackReady() { return NativeEngine.booted(); }

    static synchronized void canvasComposition(boolean enabled) { extended = enabled; }

    static long create(int width, int height, byte[] html) {
        return producer(NativeEngine.create(width, height, withModules(html)), 0);
    }

    static long createAssets(int width, int height, String mount, String entry,
                             String[] types, String[] paths, byte[][] values) {
        byte[][] served = values.clone();
        for (int i = 0; i < paths.length; i++) if (paths[i].equals(entry)) served[i] = withModules(values[i]);
        return producer(NativeEngine.createAssets(width, height, mount, entry, types, paths, served), paths.length);
    }

    /** The prepared modules go into the page's head ahead of its own scripts. */
    private static byte[] withModules(byte[] html) {
        if (modules == null) throw new IllegalStateException("CBN WebGPU runtime is not prepared");
        StringBuilder scripts = new StringBuilder();
        for (String module : modules)
            scripts.append("<script src=\"data:text/javascript;base64,")
                    .append(Base64.getEncoder().encodeToString(module.getBytes(StandardCharsets.UTF_8))).append("\"></script>");
        String page = new String(html, StandardCharsets.UTF_8);
        Matcher head = HEAD.matcher(page);
        int at = head.find() ? head.end() : 0;
        return (page.substring(0, at) + scripts + page.substring(at)).getBytes(StandardCharsets.UTF_8);
    }

    private static synchronized long producer(long handle, long assets) {
        if (handle == 0) return 0;
        Producer producer = new Producer(handle, assets);
        PRODUCERS.put(handle, producer);
        if (outputSelected && outputView == null) outputView = producer;
        return handle;
    }

    private static synchronized Producer producer(long handle) {
        Producer producer = PRODUCERS.get(handle);
        if (producer == null) throw new IllegalStateException("Unknown CBN GPU view handle " + handle);
        return producer;
    }

    /** Tells the page of a park or show, runs its timers and animation frames, publishes what it drew. */
    static boolean tick(long handle) {
        Producer producer = producer(handle);
        View view = NativeEngine.view(handle);
        if (view.hidden() != producer.hidden) {
            producer.hidden = view.hidden();
            view.evaluate("window.CBNViewLifetime&&CBNViewLifetime.setHidden(" + producer.hidden + ")");
        }
        if (producer.hidden) return false;
        view.update();
        String frames = view.evaluate("String(window.CBNGpuCanvas&&CBNGpuCanvas.frames)");
        boolean drew = view.repainted() | !frames.equals(producer.canvasFrames);
        producer.canvasFrames = frames;
        return drew && publish(producer, view.width(), view.height());
    }

    private static synchronized boolean publish(Producer producer, int width, int height) {
        if (producer == outputView) {
            outputPending++;
            return true;
        }
        // Surfaces of an old size go once free; a free one of the size is drawn into again.
        producer.fronts.removeIf(f -> !f.claimed && f != offered && (f.width != width || f.height != height));
        Front front = producer.fronts.stream().filter(f -> !f.claimed && f != offered).findFirst().orElse(null);
        if (front == null) producer.fronts.add(front = new Front(producer, width, height));
        front.generation = ++producer.generation;
        offered = front;
        published++;
        return true;
    }

    static synchronized long[] claim() {
        if (offered == null) return null;
        Front front = offered;
        offered = null;
        front.claimed = true;
        return front.fields();
    }

    static synchronized boolean replaceRetained(long session, long id, long generation, long[] fields) {
        Front retained = claimed(session, id, generation);
        if (offered == null) return false;
        retained.claimed = false;
        long[] next = claim();
        System.arraycopy(next, 0, fields, 0, next.length);
        return true;
    }

    /** The newest frame given back goes on offer again, for a consumer that parked it (hidden) to resume. */
    static synchronized void returned(long session, long id, long generation) {
        Front front = claimed(session, id, generation);
        front.claimed = false;
        if (offered == null && front.generation == front.owner.generation) offered = front;
    }

    private static Front claimed(long session, long id, long generation) {
        for (Producer producer : PRODUCERS.values())
            for (Front front : producer.fronts)
                if (front.claimed && producer.session == session && front.id == id && front.generation == generation) return front;
        throw new IllegalStateException("No claimed CBN GPU front " + session + "/" + id + "/" + generation);
    }

    /** A view whose front the consumer still samples cannot go yet. */
    static boolean tryDestroy(long handle) {
        synchronized (GpuEngine.class) {
            Producer producer = producer(handle);
            if (producer.fronts.stream().anyMatch(f -> f.claimed)) return false;
            PRODUCERS.remove(handle);
            if (offered != null && offered.owner == producer) offered = null;
            if (outputView == producer) {
                outputView = null;
                outputPending = 0;
            }
        }
        NativeEngine.destroy(handle);
        return true;
    }

    static synchronized void selectNativeOutput(boolean allowHdr) {
        outputSelected = true;
        outputVisible = true;
        displayQueries++;
    }

    static synchronized long[] observeNativeOutput(boolean refreshDisplay) {
        selected();
        if (refreshDisplay) displayQueries++;
        follow();
        return nativeOutputState();
    }

    static synchronized long[] nativeOutputState() {
        selected();
        // scRGB needs an HDR display, and GLFW's null platform shows none; the swap chain holds
        // two buffers of four bytes a pixel while a view presents.
        return new long[] {outputWidth, outputHeight, outputGeneration, 0, suspended ? 1 : 0, presented,
                outputPending, displayQueries, outputView == null ? 0 : 8 * outputWidth * outputHeight};
    }

    static synchronized boolean presentNativeOutput() {
        selected();
        follow();
        if (!outputVisible || suspended || outputView == null || outputPending == 0) return false;
        outputPending = 0;
        presented++;
        return true;
    }

    static synchronized void nativeOutputVisible(boolean visible) { outputVisible = visible; }

    static synchronized void closeNativeOutput() {
        outputSelected = false;
        outputView = null;
        outputPending = 0;
    }

    private static void selected() {
        if (!outputSelected) throw new IllegalStateException("CBN native output is not selected");
    }

    /** Follows the window's framebuffer; a new size is a new generation, none or minimised suspends. */
    private static void follow() {
        long window = Minecraft.getInstance().getWindow().handle();
        int[] width = new int[1], height = new int[1];
        GLFW.glfwGetFramebufferSize(window, width, height);
        suspended = width[0] == 0 || height[0] == 0 || GLFW.glfwGetWindowAttrib(window, GLFW.GLFW_ICONIFIED) == GLFW.GLFW_TRUE;
        if (suspended || width[0] == outputWidth && height[0] == outputHeight) return;
        outputWidth = width[0];
        outputHeight = height[0];
        outputGeneration++;
    }

    /**
     * Counters as "name=value;" pairs. One fence guards each claimed front and one shared handle
     * each surface; callback payloads wait in the page (bridge.js), never here.
     */
    static synchronized byte[] status() {
        long surfaces = 0, bytes = 0, outstanding = 0, assets = 0;
        for (Producer producer : PRODUCERS.values()) {
            assets += producer.assets;
            for (Front front : producer.fronts) {
                surfaces++;
                bytes += 4L * front.width * front.height;
                if (front.claimed) outstanding++;
            }
        }
        return ("abi=2;views=" + PRODUCERS.size() + ";resources=" + assets + ";pending=" + (outputPending + (offered == null ? 0 : 1))
                + ";surfaces=" + surfaces + ";surfaceBytes=" + bytes + ";outstanding=" + outstanding + ";syncs=" + outstanding
                + ";callbackPayloads=0;ntHandles=" + surfaces + ";published=" + published + ";extendedComposition="
                + (extended ? 1 : 0) + ";nativeOutput=" + (outputSelected ? 1 : 0) + ";").getBytes(StandardCharsets.UTF_8);
    }

    /** Ends the GPU runtime: its views and the output go. */
    static void shutdown() {
        List<Long> handles;
        synchronized (GpuEngine.class) {
            handles = List.copyOf(PRODUCERS.keySet());
            PRODUCERS.clear();
            offered = null;
            closeNativeOutput();
        }
        handles.forEach(NativeEngine::destroy);
    }
}
