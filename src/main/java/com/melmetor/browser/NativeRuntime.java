/*
 * Extracts the native libraries bundled as jar resources into a game-directory folder named after
 * the manifest digest, checks every file against its SHA-256 entry, then loads the libraries into
 * the JVM and boots the native bridge. There are two paths. load() extracts only the software set
 * and loads cbn_native.dll. For GPU, stagePackagedGpu extracts the full set on a background
 * thread, and preparePackagedGpu/prepareGpu then re-verifies that folder and loads
 * cbn_native_gpu.dll. The static flags record which path ran: prepareGpu is refused once any
 * library is loaded, and the root and game directory chosen then stay fixed.
 */
package com.melmetor.browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class NativeRuntime {
    /**
     * loaded turns true only after boot succeeds. librariesLoaded turns true before the first
     * System.load, so a load or boot that fails part way still blocks a second library load.
     */
    private static boolean loaded;
    /**
     * Directory the DLLs were loaded from; boot passes it to the bridge with forward slashes and a
     * trailing slash.
     */
    private static Path selectedRoot;
    private static Path selectedGame;
    private static boolean librariesLoaded, gpuPrepared;
    /**
     * Holds the message returned by gpuUnavailableReason: this default until prepareGpu runs, the
     * failure message after a failed prepare or boot, and empty after a successful prepare.
     */
    private static String gpuFailure = "WebGPU was not explicitly prepared";
    private static final Object EXTRACT_LOCK = new Object();

    /**
     * A single daemon thread runs staging jobs one after another and does not keep the JVM alive
     * on exit.
     */
    private static final ExecutorService EXTRACTION = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "CBN runtime preparation");
        t.setDaemon(true);
        return t;
    });

    /**
     * Idempotent after a successful boot. If libraries are already mapped, by prepareGpu or by an
     * earlier call whose boot failed, only a boot for the same normalized game directory is
     * allowed.
     */
    static synchronized void load(Path gameDirectory) throws IOException {
        if (loaded) return;
        if (librariesLoaded) {
            if (!gameDirectory.toAbsolutePath().normalize().equals(selectedGame))
                throw new IOException("CBN runtime already belongs to another game directory");
            boot(gameDirectory);
            return;
        }
        // The bundle holds only Windows x64 binaries, so other platforms fail here before anything
        // is extracted.
        if (!System.getProperty("os.name").startsWith("Windows")
                || !List.of("amd64", "x86_64").contains(System.getProperty("os.arch")))
            throw new IOException("This CBN build includes Windows x64 natives only");
        // Passing false skips the GPU wrapper and the gpu/ tree.
        Path directory = extractPackaged(gameDirectory, false);
        selectedRoot = directory;
        selectedGame = gameDirectory.toAbsolutePath().normalize();
        loadLibraries(directory, "cbn_native.dll");
        boot(gameDirectory);
    }

    /**
     * The path is normalized on the caller's thread. The IOException is wrapped in
     * CompletionException so the future completes exceptionally with it as the cause.
     */
    static CompletableFuture<Path> stagePackagedGpu(Path gameDirectory) {
        Path game = gameDirectory.toAbsolutePath().normalize();
        return CompletableFuture.supplyAsync(() -> {
            try { return extractPackaged(game, true); }
            catch (IOException e) { throw new CompletionException(e); }
        }, EXTRACTION);
    }

    // The jar's resource manifest lists every bundled native together with its digest.
    private static byte[] packagedManifest() throws IOException {
        try (InputStream in = resource("manifest.sha256")) {
            // Reading one byte past 64 KiB detects an oversized manifest without reading all of
            // it.
            byte[] bytes = in.readNBytes(64 * 1024 + 1);
            if (bytes.length > 64 * 1024) throw new IOException("CBN manifest exceeds bound");
            return bytes;
        }
    }

    /**
     * Each non-blank line must be 64 lowercase hex digits, two spaces, then a relative path of
     * letters, digits and _./- with no ".." and no leading slash. For example, a line "<digest>
     * gpu/webgpu-canvas.js" maps gpu/webgpu-canvas.js to that digest. A duplicate path, or a 129th
     * entry (checked after insertion), rejects the whole manifest. Insertion order is kept, so
     * extraction follows manifest order.
     */
    static LinkedHashMap<String, String> manifestEntries(byte[] manifest) throws IOException {
        LinkedHashMap<String, String> entries = new LinkedHashMap<>();
        for (String line : new String(manifest, StandardCharsets.UTF_8).split("\\R")) {
            if (line.isBlank()) continue;
            String[] row = line.split("  ", 2);
            if (row.length != 2 || !row[0].matches("[a-f0-9]{64}") || !row[1].matches("[a-zA-Z0-9_./-]+")
                    || row[1].contains("..") || row[1].startsWith("/") || entries.putIfAbsent(row[1], row[0]) != null
                    || entries.size() > 128) throw new IOException("Invalid CBN runtime manifest");
        }
        return entries;
    }

    private static Path extractPackaged(Path gameDirectory, boolean gpu) throws IOException {
        byte[] manifest = packagedManifest();
        LinkedHashMap<String, String> entries = manifestEntries(manifest);
        if (gpu && !entries.containsKey("cbn_native_gpu.dll"))
            throw new IOException("This CBN jar does not contain the optional WebGPU runtime");
        // The folder name is the first 20 hex characters of the manifest digest. A jar with the
        // same manifest reuses earlier extractions, and one with different natives gets its own
        // folder.
        Path directory = gameDirectory.toAbsolutePath().normalize().resolve("cbn/natives")
                .resolve(hash(manifest).substring(0, 20));
        Files.createDirectories(directory);
        // The monitor serializes threads of this JVM, which FileChannel.lock would otherwise
        // reject with OverlappingFileLockException. The file lock serializes other processes
        // sharing the game directory.
        synchronized (EXTRACT_LOCK) {
            try (var channel = FileChannel.open(directory.resolve("extract.lock"),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE); var ignored = channel.lock()) {
                long total = 0;
                for (Map.Entry<String, String> entry : entries.entrySet()) {
                    String name = entry.getKey();
                    if (!gpu && (name.equals("cbn_native_gpu.dll") || name.startsWith("gpu/"))) continue;
                    // Normalizing and then checking the prefix keeps every target inside the
                    // extraction folder.
                    Path target = directory.resolve(name).normalize();
                    if (!target.startsWith(directory)) throw new IOException("Invalid native path");
                    // A file already present with a matching digest is reused but still counts
                    // toward the 256 MiB total. A size or digest mismatch falls through and the
                    // file is rewritten.
                    if (Files.isRegularFile(target)) {
                        long length = Files.size(target);
                        if (length > 128L * 1024 * 1024) throw new IOException("CBN native exceeds file bound");
                        if (hashFile(target).equals(entry.getValue())) {
                            total += length;
                            if (total > 256L * 1024 * 1024) throw new IOException("CBN native exceeds total bound");
                            continue;
                        }
                    }
                    Files.createDirectories(target.getParent());
                    // The temporary file is created beside the target, so the move stays on one
                    // filesystem and the target never holds a partial copy.
                    Path temporary = Files.createTempFile(target.getParent(), "cbn-", ".part");
                    try {
                        try (InputStream in = resource(name); OutputStream out = Files.newOutputStream(temporary)) {
                            byte[] block = new byte[64 * 1024];
                            long length = 0;
                            // The 128 MiB per-file and 256 MiB total limits are checked while
                            // copying, so an oversized resource stops before it is fully written.
                            for (int count; (count = in.read(block)) != -1;) {
                                length += count;
                                total += count;
                                if (length > 128L * 1024 * 1024 || total > 256L * 1024 * 1024)
                                    throw new IOException("CBN native extraction exceeds bound");
                                out.write(block, 0, count);
                            }
                        }
                        // The copy is hashed before it replaces the target, so a mismatched
                        // resource never reaches its final name.
                        if (!hashFile(temporary).equals(entry.getValue()))
                            throw new IOException("CBN native checksum failed: " + name);
                        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                    } finally { Files.deleteIfExists(temporary); }
                }
                // Only GPU staging writes the manifest into the folder; prepareGpu later reads it
                // from there and compares its digest with the pin.
                if (gpu) Files.write(directory.resolve("manifest.sha256"), manifest);
            }
        }
        return directory;
    }

    // Derive the manifest pin here; the staged directory must be the one
    // belonging to this game directory.
    static void preparePackagedGpu(Path gameDirectory, Path staged) throws IOException {
        // The expected folder is rebuilt from the jar's own manifest. A staged path from another
        // game directory or another jar fails the equality check.
        Path expected = gameDirectory.toAbsolutePath().normalize().resolve("cbn/natives")
                .resolve(hash(packagedManifest()).substring(0, 20));
        if (!staged.toAbsolutePath().normalize().equals(expected))
            throw new IOException("Packaged GPU belongs to another game directory");
        // The pin is the digest of the jar manifest, so prepareGpu accepts the staged manifest
        // only if it is byte-identical to the copy written by extractPackaged.
        prepareGpu(gameDirectory, staged, hash(packagedManifest()), systemCompiler());
    }

    // Resolves the absolute System32 directory from SystemRoot; prepareGpu
    // still verifies the exact DLL beneath it.
    static Path systemCompiler() throws IOException {
        // A missing or blank SystemRoot variable fails here rather than resolving a relative path.
        String windows = System.getenv("SystemRoot");
        if (windows == null || windows.isBlank()) throw new IOException("Windows system shader compiler directory unavailable");
        return validateSystemCompiler(Path.of(windows));
    }

    static Path validateSystemCompiler(Path windows) throws IOException {
        if (!windows.isAbsolute()) throw new IOException("Windows system directory must be absolute");
        // toRealPath resolves links and throws if System32 does not exist.
        Path directory = windows.resolve("System32").toRealPath();
        if (!Files.isRegularFile(directory.resolve("d3dcompiler_47.dll")))
            throw new IOException("Windows d3dcompiler_47.dll unavailable; supply an explicit trusted compiler directory");
        return directory;
    }

    /**
     * Requires a prior prepareGpu. boot inside load may switch to the software fallback and clear
     * gpuPrepared, so the flag is checked again and the recorded failure is thrown.
     */
    static synchronized void warmGpu(Path gameDirectory) throws IOException {
        if (!gpuPrepared) throw new IOException("Select GPU capability before warmup");
        load(gameDirectory);
        if (!gpuPrepared) throw new IOException(gpuFailure);
    }

    /**
     * If the first boot throws IllegalStateException while GPU is prepared, GPU is marked
     * unavailable with that message and the boot is retried once, provided NativeGpuBridge reports
     * a fallback ready. Otherwise the original exception propagates and loaded stays false.
     */
    private static void boot(Path gameDirectory) throws IOException {
        Path cache = gameDirectory.toAbsolutePath().resolve("cbn/cache");
        Files.createDirectories(cache);
        try {
            NativeBridge.boot(bytes(selectedRoot.toString().replace('\\', '/') + "/"),
                    bytes(cache.toString().replace('\\', '/')));
        } catch (IllegalStateException startup) {
            if (!gpuPrepared) throw startup;
            gpuPrepared = false;
            gpuFailure = startup.getMessage();
            if (!NativeGpuBridge.fallbackReady()) throw startup;
            NativeBridge.boot(bytes(selectedRoot.toString().replace('\\', '/') + "/"),
                    bytes(cache.toString().replace('\\', '/')));
        }
        loaded = true;
    }

    /**
     * Libraries load in this fixed order, with the wrapper last. The flag is set first, so a
     * failure part way through still counts as loaded.
     */
    private static void loadLibraries(Path root, String wrapper) {
        librariesLoaded = true;
        for (String dll : List.of("UltralightCore.dll", "WebCore.dll", "Ultralight.dll", "AppCore.dll", wrapper))
            System.load(root.resolve(dll).toString());
    }

    /**
     * Must run before any DLL load, because libraries cannot be unloaded; restarting the process
     * is the only way to change backend. The pin is compared case-insensitively.
     */
    static synchronized void prepareGpu(Path gameDirectory, Path bundle, String expectedHash, Path compiler) throws IOException {
        if (loaded || librariesLoaded) throw new IOException("Select WebGPU before the first CBN DLL load; restart to change backend");
        if (!System.getProperty("os.name").startsWith("Windows")
                || !List.of("amd64", "x86_64").contains(System.getProperty("os.arch")))
            throw new IOException("Experimental WebGPU requires Windows x64");
        if (expectedHash == null || !expectedHash.matches("[a-fA-F0-9]{64}"))
            throw new IOException("Pin the WebGPU bundle manifest SHA-256");
        // Real paths resolve links, so the containment check below compares final locations.
        Path root = bundle.toRealPath();
        Path manifest = root.resolve("manifest.sha256");
        // The size is checked before readAllBytes, so an oversized manifest is never loaded into
        // memory.
        if (Files.size(manifest) > 64 * 1024) throw new IOException("WebGPU manifest exceeds bound");
        byte[] manifestBytes = Files.readAllBytes(manifest);
        if (!hash(manifestBytes).equalsIgnoreCase(expectedHash)) throw new IOException("WebGPU manifest checksum mismatch");
        LinkedHashMap<String, String> files = new LinkedHashMap<>();
        long total = 0;
        // Same line format as manifestEntries, but each listed file must also resolve, after
        // links, to a regular file under the root. It must fit the 128 MiB per-file and 256 MiB
        // total limits and match its digest.
        for (String line : new String(manifestBytes, StandardCharsets.UTF_8).split("\\R")) {
            if (line.isBlank()) continue;
            String[] parts = line.split("  ", 2);
            if (parts.length != 2 || !parts[0].matches("[a-f0-9]{64}") || !parts[1].matches("[a-zA-Z0-9_./-]+")
                    || parts[1].contains("..") || parts[1].startsWith("/") || files.putIfAbsent(parts[1], parts[0]) != null
                    || files.size() > 128) throw new IOException("Invalid WebGPU bundle manifest");
            Path source = root.resolve(parts[1]).toRealPath();
            long length = Files.size(source);
            total += length;
            if (!source.startsWith(root) || !Files.isRegularFile(source)
                    || length > 128L * 1024 * 1024 || total > 256L * 1024 * 1024
                    || !hashFile(source).equals(parts[0]))
                throw new IOException("WebGPU bundle file checksum/path/size failure: " + parts[1]);
        }
        // Every one of these entries must be listed, and therefore verified, before anything is
        // loaded.
        for (String required : List.of("UltralightCore.dll", "WebCore.dll", "Ultralight.dll",
                "AppCore.dll", "cbn_native_gpu.dll", "resources/icudt67l.dat", "resources/cacert.pem",
                "gpu/webgpu-canvas.js", "gpu/webgpu-view-lifetime.js", "gpu/shaders/shader_v2f_c4f_t2f.vs",
                "gpu/shaders/shader_v2f_c4f_t2f_t2f_d28f.vs",
                "gpu/shaders/shader_fill_path_frag.fs", "gpu/shaders/shader_fill_frag.fs"))
            if (!files.containsKey(required)) throw new IOException("Missing WebGPU bundle file: " + required);
        Path compilerRoot = compiler.toRealPath();
        if (!Files.isRegularFile(compilerRoot.resolve("d3dcompiler_47.dll")))
            throw new IOException("Explicit GPU compiler unavailable");
        // The DXC compiler and DXIL validator must both be present or both be absent. When
        // present, their folder is passed to prepare; otherwise prepare gets null.
        boolean modernCompiler = files.containsKey("gpu/compiler/dxcompiler.dll");
        boolean modernValidator = files.containsKey("gpu/compiler/dxil.dll");
        if (modernCompiler != modernValidator)
            throw new IOException("Modern GPU compiler requires a fully verified DXC/DXIL pair");
        // Read the JS overlays before any DLL is mapped.
        GpuBootstrap bootstrap = new GpuBootstrap(bytes(Files.readString(root.resolve("gpu/webgpu-canvas.js"))),
                bytes(Files.readString(root.resolve("gpu/webgpu-view-lifetime.js"))));
        // State is committed before the libraries load. From here on, load() treats this root and
        // game directory as fixed, even if the GPU prepare below fails.
        selectedRoot = root;
        selectedGame = gameDirectory.toAbsolutePath().normalize();
        loadLibraries(root, "cbn_native_gpu.dll");
        try {
            // The loaded GPU wrapper must report ABI 2; any other value fails the prepare.
            if (NativeGpuBridge.abi() != 2) throw new IllegalStateException("Unsupported GPU ABI (requires retained-front ABI 2)");
            bootstrap.prepare(bytes(root.resolve("gpu/shaders").toString()),
                    bytes(compilerRoot.toString()), modernCompiler ? bytes(root.resolve("gpu/compiler").toString()) : null);
        } catch (RuntimeException | LinkageError unavailable) {
            // The message is kept for gpuUnavailableReason. gpuPrepared stays false, so warmGpu
            // refuses while load() can still boot software from this root.
            gpuFailure = unavailable.getMessage();
            throw new IOException("WebGPU prepare failed; software remains available in the selected runtime", unavailable);
        }
        // Reached only after the ABI check and bootstrap prepare both succeed.
        gpuPrepared = true;
        gpuFailure = "";
    }

    /**
     * Passes the choice straight to the GPU bridge, and only after a successful prepare.
     */
    static synchronized void canvasComposition(boolean extended) {
        if (!gpuPrepared) throw new IllegalStateException("Prepare GPU runtime before selecting canvas composition");
        NativeGpuBridge.canvasComposition(extended);
    }

    /**
     * True only after a successful boot with GPU still prepared; a boot that fell back to software
     * clears it.
     */
    static synchronized boolean gpuAvailable() { return loaded && gpuPrepared; }
    /**
     * Like canvasComposition, this is allowed only after a successful prepare.
     */
    static synchronized void selectNativeOutput(boolean allowHdr) {
        if (!gpuPrepared) throw new IllegalStateException("Prepare GPU runtime before selecting native output");
        NativeGpuBridge.selectNativeOutput(allowHdr);
    }
    static synchronized String gpuUnavailableReason() { return gpuFailure; }

    /**
     * Streams the file in 64 KiB blocks. HexFormat.of() yields lowercase hex, matching the
     * manifest pattern and the equals comparisons.
     */
    private static String hashFile(Path path) throws IOException {
        try (InputStream in = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[64 * 1024];
            for (int count; (count = in.read(block)) != -1;) digest.update(block, 0, count);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    private static InputStream resource(String path) throws IOException {
        // Every bundled resource lives under this jar prefix; a missing one becomes an IOException
        // rather than a null stream.
        InputStream in = NativeRuntime.class.getResourceAsStream("/cbn-native/win-x64/" + path);
        if (in == null) throw new IOException("CBN native resource missing: " + path);
        return in;
    }

    private static String hash(byte[] bytes) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
    }

    /**
     * UTF-8 encoding with no terminator appended.
     */
    static byte[] bytes(String text) { return text.getBytes(StandardCharsets.UTF_8); }
}
