/*
 * Runs GPU-backed browser views in the game: a HUD overlay drawn through the GUI renderer, and a
 * native output that follows the window. A @BeforeAll step prepares and warms the GPU bundle once,
 * and both tests share its Minecraft instance and game directory. Each test polls with a 15-second
 * await and checks counters exposed by the view. It then closes the view, waits for stopped, and
 * requires nativeStatus to report no views, pending work, surfaces or outstanding items.
 */
package com.melmetor.minecraft;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.melmetor.browser.AssetDocument;
import com.melmetor.browser.AssetResolver;
import com.melmetor.browser.ExperimentalWebGpu;
import com.melmetor.core.ViewSize;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 21 (GPU HUD view) and 22 (native window output) in the stand-in game at GUI scale 2, on the
 * stand-in GPU bundle prepared and warmed once for this JVM. The GUI renderer's mixin hands the
 * drawn fronts back when the game's GUI renderer has drawn the frame.
 */
class WebGpuViewJobsTest {
    private static Minecraft mc;
    private static Path game;

    /**
     * The steps run in order: GUI scale and resize, then the OS properties that select the win-x64
     * bundle, then prepare with the manifest's hash as the pin, then warmup, waited up to 30
     * seconds.
     */
    @BeforeAll
    static void prepared() throws Exception {
        game = Files.createTempDirectory("cbn-gpu");
        mc = new Minecraft(game.toFile(), 640, 480);
        mc.options.guiScale().set(2);
        mc.resizeGui();
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "amd64");
        Path bundle = Path.of(WebGpuViewJobsTest.class.getResource("/cbn-native/win-x64/manifest.sha256").toURI()).getParent();
        // The pin is the lowercase hex form of the SHA-256 of the manifest bytes, 64 characters
        // long.
        String pin = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(bundle.resolve("manifest.sha256"))));
        ExperimentalWebGpu.prepare(game, bundle, pin, Path.of(System.getenv("SystemRoot"), "System32"));
        ExperimentalWebGpu.warmup(game).get(30, SECONDS);
    }

    private static AssetDocument page(String body) throws Exception {
        byte[] html = ("<!DOCTYPE html><html><head></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        return new AssetResolver("gpu-test", path -> path.equals("index.html") ? new ByteArrayInputStream(html) : null, List.of())
                .document("cbn-assets://gpu-test/index.html", List.of());
    }

    /**
     * Polls every 5 ms and fails after 15 seconds.
     */
    private static void await(BooleanSupplier probe) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15); !probe.getAsBoolean(); Thread.sleep(5))
            if (System.nanoTime() > end) fail("timed out");
    }

    /**
     * Fails unless the native status string holds a zero count for views, pending, surfaces and
     * outstanding.
     */
    private static void cleanedUp() throws Exception {
        String status = ExperimentalWebGpu.nativeStatus().get(10, SECONDS);
        for (String zero : List.of("views=0;", "pending=0;", "surfaces=0;", "outstanding=0;"))
            assertTrue(status.contains(zero), status);
    }

    @Test
    void hudViewDrawsEachClaimedFrontAndRepeatsTheLastUntilANewOneComes() throws Exception {
        var overlay = new CbnGpuOverlay(game, Identifier.fromNamespaceAndPath("cbn", "gpu_test"), new ViewSize(200, 100), 1,
                page("<p id='text'>first</p>"));
        overlay.ready().get(30, SECONDS);
        var graphics = new GuiGraphicsExtractor(mc);
        await(() -> overlay.extract(graphics, 10, 20));
        // Physical pixels whatever the GUI scale.
        assertEquals(List.of("blit cbn:gpu_test 10,20 200x100"), graphics.drawn);
        assertFalse(overlay.extract(graphics, 10, 20), "one front a GUI frame");
        mc.guiRenderer.render(graphics);
        // After render ends the GUI frame, extract succeeds again with no new page content,
        // repeating the last front.
        assertTrue(overlay.extract(graphics, 10, 20));
        mc.guiRenderer.render(graphics);
        assertEquals(new CbnGpuOverlay.ContinuityStats(1, 1, 2, false, true), overlay.continuityStats());
        // Hidden, the overlay gives its front back and draws nothing; shown again, it claims the latest frame anew.
        overlay.visible(false);
        // Because of ||, the assertion fails if the hidden extract drew anything or a front is
        // still retained.
        assertFalse(overlay.extract(graphics, 10, 20) || overlay.continuityStats().retained());
        overlay.visible(true);
        await(() -> overlay.extract(graphics, 10, 20));
        mc.guiRenderer.render(graphics);
        assertEquals(2, overlay.continuityStats().freshFrames());

        // Changing the text makes the page produce a new frame. The loop extracts and renders
        // until the third fresh frame arrives.
        overlay.evaluate("document.getElementById('text').textContent = 'second'").get(10, SECONDS);
        await(() -> {
            overlay.extract(graphics, 10, 20);
            mc.guiRenderer.render(graphics);
            return overlay.continuityStats().freshFrames() == 3;
        });
        // Closed while a draw samples its front, the view goes only once the draw is done.
        assertTrue(overlay.extract(graphics, 10, 20));
        // close alone does not stop the view: stopped stays incomplete for at least 200 ms, until
        // render finishes the draw that sampled the front.
        overlay.close();
        assertThrows(TimeoutException.class, () -> overlay.stopped().get(200, MILLISECONDS));
        mc.guiRenderer.render(graphics);
        overlay.stopped().get(10, SECONDS);
        // Every front registered for presentation has been returned.
        var presented = CbnGpuFrontTexture.presentationStats();
        assertEquals(presented.registered(), presented.returned());
        cleanedUp();
    }

    @Test
    void nativeOutputFollowsTheWindowPresentsWhileShownAndClosesAfterItsView() throws Exception {
        ExperimentalWebGpu.selectNativeOutput(false);
        // The page requests animation frames endlessly, so new frames keep coming while it is
        // shown.
        var output = new CbnNativeOutputOverlay(game, page("<p>output</p><script>requestAnimationFrame(function frame() {"
                + " requestAnimationFrame(frame) })</script>"));
        assertEquals(new ExperimentalWebGpu.NativeOutput(640, 480, 1, false, false, 0, 0, 1, 0), output.output());
        await(output::frame);
        // 640 × 480 × 8 bytes gives 2,457,600 reserved bytes, 8 bytes per window pixel.
        assertEquals(640L * 480 * 8, output.output().reservedBytes());

        // After the window is resized to 800x600, the output follows with generation 2, and the
        // page reports the same size through innerWidth and innerHeight.
        mc.getWindow().setWindowed(800, 600);
        await(() -> output.frame() && output.output().width() == 800);
        assertEquals(2, output.output().generation());
        await(() -> output.evaluate("innerWidth + 'x' + innerHeight").join().equals("800x600"));

        output.visible(false);
        long presents = output.output().presentedFrames();
        // Twenty polls about 5 ms apart while hidden: frame stays false and the presented count
        // does not move.
        for (int i = 0; i < 20; i++, Thread.sleep(5)) assertFalse(output.frame());
        assertEquals(presents, output.output().presentedFrames());
        output.visible(true);
        await(output::frame);

        // The view is closed and stopped before the output is closed; after that,
        // nativeOutputState throws IllegalStateException.
        output.close();
        output.stopped().get(10, SECONDS);
        output.closeOutputAfterStopped();
        assertThrows(IllegalStateException.class, ExperimentalWebGpu::nativeOutputState);
        cleanedUp();
    }
}
