package com.melmetor.minecraft;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.core.ViewSize;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;

/**
 * What the tests of the in-game checks and developer tools share: the platform and explicit GPU
 * bundle properties they are started with, their log as the game's console shows it, and where an
 * element of their page lies.
 */
final class CheckRun implements AutoCloseable {
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream err = System.err;

    /** Starts keeping the log; close gives the console back with what was logged. */
    CheckRun() {
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
    }

    String log() { return log.toString(StandardCharsets.UTF_8); }

    @Override public void close() {
        System.setErr(err);
        err.print(log());
    }

    /** The runtime is presented as Windows x64; with gpu, the stand-in bundle is named explicitly. */
    static void platform(boolean gpu) throws Exception {
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "amd64");
        if (!gpu) return;
        Path bundle = Path.of(CheckRun.class.getResource("/cbn-native/win-x64/manifest.sha256").toURI()).getParent();
        System.setProperty("cbn.webgpu.bundle", bundle.toString());
        System.setProperty("cbn.webgpu.pin", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(Files.readAllBytes(bundle.resolve("manifest.sha256")))));
        System.setProperty("cbn.webgpu.compiler", Path.of(System.getenv("SystemRoot"), "System32").toString());
    }

    /**
     * The CSS centre of the selected element of a bundled page, laid out at the given CSS size in a
     * browser of its own after the script (which may fill text the page's owner binds).
     */
    static int[] centre(Path game, String page, int width, int height, String script, String selector) throws Exception {
        String html;
        try (var in = CheckRun.class.getResourceAsStream(page)) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        var layout = new AsyncBrowser(game, new ViewSize(width, height), 1, html);
        try {
            String at = layout.evaluate("(function(){" + script + ";var r=document.querySelector(\"" + selector
                    + "\").getBoundingClientRect();return Math.round(r.left+r.width/2)+','+Math.round(r.top+r.height/2)})()")
                    .get(10, TimeUnit.SECONDS);
            return new int[] {Integer.parseInt(at.split(",")[0]), Integer.parseInt(at.split(",")[1])};
        } finally { layout.close(); }
    }
}
