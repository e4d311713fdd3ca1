package com.melmetor.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 20 after the software runtime was loaded in this JVM: the backend stays until a restart. */
class WebGpuAfterSoftwareTest {
    @TempDir
    static Path game;

    @Test
    void softwareLoadFixesTheBackendUntilRestart() throws Exception {
        WebGpuPreparationTest.windows();
        // Loading the software runtime first fixes the backend for this JVM, so the later prepare
        // must fail with the restart message.
        NativeRuntime.load(game);
        Path bundle = WebGpuPreparationTest.bundle();
        assertEquals("Select WebGPU before the first CBN DLL load; restart to change backend", assertThrows(IOException.class,
                () -> ExperimentalWebGpu.prepare(game, bundle, WebGpuPreparationTest.pin(bundle), NativeRuntime.systemCompiler())).getMessage());
        // The refused prepare leaves WebGPU unavailable and its native status failed rather than
        // pending.
        assertFalse(ExperimentalWebGpu.available());
        assertTrue(ExperimentalWebGpu.nativeStatus().isCompletedExceptionally());
        // The software wrapper has no GPU producer, so there is no front to claim.
        assertNull(GpuFrontLease.tryClaim());
    }
}
