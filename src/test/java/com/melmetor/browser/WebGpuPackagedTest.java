/*
 * Stages the packaged GPU runtime for two game directories and checks two refusals: preparing one
 * directory with the other's staged folder, and warming up before any capability is prepared. It
 * then prepares, warms and reads the native status. The steps must run in this order because the
 * backend is fixed once per JVM.
 */
package com.melmetor.browser;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 20 by the packaged runtime: staged off-thread, prepared for its own game directory, warmed. */
class WebGpuPackagedTest {
    @TempDir
    static Path game, other;

    @Test
    void packagedRuntimeIsStagedThenPreparedForItsGameDirectoryAndWarmed() throws Exception {
        WebGpuPreparationTest.windows();
        Path staged = ExperimentalWebGpu.stagePackaged(game).get(30, SECONDS);
        assertTrue(staged.startsWith(game.resolve("cbn/natives")) && Files.isRegularFile(staged.resolve("cbn_native_gpu.dll"))
                && Files.isRegularFile(staged.resolve("gpu/webgpu-view-lifetime.js")) && Files.isRegularFile(staged.resolve("manifest.sha256")));
        // Staging for the second directory gives a folder that belongs to it, so handing that
        // folder to the first directory is refused.
        Path foreign = ExperimentalWebGpu.stagePackaged(other).get(30, SECONDS);
        assertEquals("Packaged GPU belongs to another game directory",
                assertThrows(IOException.class, () -> ExperimentalWebGpu.preparePackaged(game, foreign)).getMessage());
        // Warmup reports its failure through the future, so the message is read from the cause of
        // the exception that get throws.
        assertEquals("Select GPU capability before warmup", assertThrows(Exception.class,
                () -> ExperimentalWebGpu.warmup(game).get(30, SECONDS)).getCause().getMessage());

        // Preparing with the folder staged for this same directory is what lets the later warmup
        // succeed.
        ExperimentalWebGpu.preparePackaged(game, staged);
        ExperimentalWebGpu.warmup(game).get(30, SECONDS);
        assertTrue(ExperimentalWebGpu.available());
        assertTrue(ExperimentalWebGpu.nativeStatus().get(10, SECONDS).contains("views=0;"));
    }
}
