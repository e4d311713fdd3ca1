package com.melmetor.browser;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 20 by an explicit bundle: the stand-in runtime folder the build makes is a WebGPU bundle,
 * pinned by its manifest's SHA-256. The backend is fixed once per JVM, so each way in has a class.
 */
class WebGpuPreparationTest {
    @TempDir
    static Path game;

    /** The runtime is presented as Windows x64, as the stand-in stands in for that platform. */
    static void windows() {
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "amd64");
    }

    static Path bundle() throws Exception {
        // Gets the folder that holds the manifest on the test classpath. Path.of(URI) needs a
        // plain directory here, not an entry inside a jar.
        return Path.of(WebGpuPreparationTest.class.getResource("/cbn-native/win-x64/manifest.sha256").toURI()).getParent();
    }

    static String pin(Path bundle) throws Exception {
        // The pin is the SHA-256 of the manifest file's own bytes, written as 64 lowercase hex
        // digits.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(bundle.resolve("manifest.sha256"))));
    }

    @Test
    void explicitBundleIsPreparedOnlyAsPinnedAndBeforeAnyLoadThenWarmsUp() throws Exception {
        windows();
        Path bundle = bundle(), compiler = NativeRuntime.systemCompiler();
        // A well-formed 64-digit pin that does not match is refused.
        assertEquals("WebGPU manifest checksum mismatch", assertThrows(IOException.class,
                () -> ExperimentalWebGpu.prepare(game, bundle, "0".repeat(64), compiler)).getMessage());
        // A file changed after its manifest was pinned is refused, the pin being right.
        Path copy = Files.createDirectories(game.resolve("copy"));
        // Copies the bundle tree with its relative paths, so the copy's manifest still matches the
        // pin until one file is changed.
        try (var files = Files.walk(bundle)) {
            for (Path file : files.filter(Files::isRegularFile).toList())
                Files.copy(file, Files.createDirectories(copy.resolve(bundle.relativize(file)).getParent()).resolve(file.getFileName()));
        }
        Files.writeString(copy.resolve("gpu/webgpu-canvas.js"), "window.changed = true;");
        assertEquals("WebGPU bundle file checksum/path/size failure: gpu/webgpu-canvas.js", assertThrows(IOException.class,
                () -> ExperimentalWebGpu.prepare(game, copy, pin(bundle), compiler)).getMessage());
        // A directory given where the compiler is expected is refused.
        assertEquals("Explicit GPU compiler unavailable", assertThrows(IOException.class,
                () -> ExperimentalWebGpu.prepare(game, bundle, pin(bundle), game)).getMessage());

        ExperimentalWebGpu.prepare(game, bundle, pin(bundle), compiler);
        // Prepare alone does not make WebGPU available. Warmup does that, and a second prepare is
        // already refused.
        assertFalse(ExperimentalWebGpu.available());
        assertTrue(assertThrows(IOException.class, () -> ExperimentalWebGpu.prepare(game, bundle, pin(bundle), compiler))
                .getMessage().contains("restart to change backend"));
        ExperimentalWebGpu.warmup(game).get(30, SECONDS);
        assertTrue(ExperimentalWebGpu.available());
        assertEquals("", ExperimentalWebGpu.unavailableReason());
        // Turning canvas composition on shows up in the native status as extendedComposition=1.
        ExperimentalWebGpu.canvasComposition(true);
        String status = ExperimentalWebGpu.nativeStatus().get(10, SECONDS);
        assertTrue(status.contains("views=0;") && status.contains("extendedComposition=1;"), status);
    }
}
