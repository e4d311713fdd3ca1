package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.core.ViewSize;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import standin.game.Main;

/**
 * The stand-in game as its player runs it, for the tests of the in-game checks and developer tools: the game's own
 * loop (standin.game.Main, with the mods' mixins applied by its loader) on a thread of its own, which becomes the
 * game's render thread; the lines typed into it; its console, kept as the log.
 */
final class CheckRun implements AutoCloseable {
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * Kept so close can restore the console.
     */
    private final PrintStream err = System.err, out = System.out;
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final Thread loop;
    private final Minecraft mc;

    /** Starts the game in the directory on the presented platform and, with gpu, the stand-in bundle. */
    CheckRun(Path game, boolean gpu) throws Exception {
        // The bundle's properties must be set before the game starts.
        if (gpu) bundle();
        PrintStream console = new PrintStream(log, true, StandardCharsets.UTF_8);
        // Swapped before the game starts, so all its output lands in the log.
        System.setErr(console);
        System.setOut(console);
        CompletableFuture<Main> started = new CompletableFuture<>();
        loop = new Thread(() -> {
            try {
                started.complete(Main.start(game.toFile()));
                // Once started is complete, a failure in run only reaches the log as a stack
                // trace.
                started.get().run(input);
            } catch (Throwable e) {
                // A startup failure ends the constructor's wait at once instead of after 30 s.
                started.completeExceptionally(e);
                e.printStackTrace();
            }
        }, "Render thread");
        loop.start();
        mc = started.get(30, TimeUnit.SECONDS).minecraft();
    }

    Minecraft mc() { return mc; }

    String log() { return log.toString(StandardCharsets.UTF_8); }

    /** Types the lines into the game, a line a frame. */
    void type(String... lines) { input.addAll(List.of(lines)); }

    /** Waits until the log holds the text. */
    void await(String text) { await(() -> log().contains(text)); }

    void await(BooleanSupplier done) {
        try {
            // Polls every 20 ms for up to 30 s.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < end; Thread.sleep(20))
                if (done.getAsBoolean()) return;
        } catch (InterruptedException e) { throw new AssertionError(e); }
        fail("timed out; log:\n" + log());
    }

    /** Waits for the game to stop itself, as the checks stop it when they end. */
    void ended() throws InterruptedException {
        // Up to 90 s for the checks to finish; the assert below reports a hang with the log.
        loop.join(TimeUnit.SECONDS.toMillis(90));
        assertFalse(loop.isAlive(), "still running; log:\n" + log());
    }

    /** Quits the game, then gives the console back with what was logged. */
    @Override public void close() throws InterruptedException {
        // Quits before the streams go back, so the game's last output still reaches the log.
        input.add("quit");
        loop.join(TimeUnit.SECONDS.toMillis(10));
        System.setErr(err);
        System.setOut(out);
        // Replays everything logged on the real stderr.
        err.print(log());
    }

    /** The runtime is presented as Windows x64, as the game presents it once GLFW has started. */
    static void platform() {
        // These stay set for the rest of the JVM.
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "amd64");
    }

    /** The stand-in WebGPU bundle and shader compiler, named as the README names them. */
    private static void bundle() throws Exception {
        // The bundle folder is the one holding the manifest resource.
        Path bundle = Path.of(CheckRun.class.getResource("/cbn-native/win-x64/manifest.sha256").toURI()).getParent();
        System.setProperty("cbn.webgpu.bundle", bundle.toString());
        // The pin is the hex SHA-256 of the manifest file's bytes.
        System.setProperty("cbn.webgpu.pin", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(bundle.resolve("manifest.sha256")))));
        // Needs SystemRoot in the environment; Path.of throws on null.
        System.setProperty("cbn.webgpu.compiler", Path.of(System.getenv("SystemRoot"), "System32").toString());
    }

    /**
     * The CSS centre of the selected element of a bundled page, laid out at the given CSS size in a
     * browser of its own after the script (which may fill text the page's owner binds).
     */
    static int[] centre(Path game, String page, int width, int height, String script, String selector) throws Exception {
        String html;
        // A missing page gives a null stream and the read throws.
        try (var in = CheckRun.class.getResourceAsStream(page)) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        var layout = new AsyncBrowser(game, new ViewSize(width, height), 1, html);
        try {
            // The script runs first; the selector sits inside double quotes, so it must not hold
            // one. Returns "x,y" rounded.
            String at = layout.evaluate("(function(){" + script + ";var r=document.querySelector(\"" + selector
                    + "\").getBoundingClientRect();return Math.round(r.left+r.width/2)+','+Math.round(r.top+r.height/2)})()")
                    .get(10, TimeUnit.SECONDS);
            // The browser is closed even when evaluation fails or times out.
            return new int[] {Integer.parseInt(at.split(",")[0]), Integer.parseInt(at.split(",")[1])};
        } finally { layout.close(); }
    }
}
