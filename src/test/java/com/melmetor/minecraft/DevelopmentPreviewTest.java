/*
 * Writes a page and its script into a temporary folder, opens the development screen on that page,
 * and ticks it until its reload status names each revision. After the first load and after an edit
 * to the script, it checks the script's value through inspect. It then writes an entry with no
 * explicit head, and checks three things: the rejection is the status, the status is drawn as
 * text, and the value from revision two is still live.
 */
package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 24: the live-reload development preview over a folder the test edits. */
class DevelopmentPreviewTest {
    @TempDir Path game;
    @TempDir Path root;

    @Test
    void previewGoesLiveReloadsAfterAnEditAndShowsTheErrorOfABrokenPage() throws Exception {
        Files.writeString(root.resolve("index.html"), "<!doctype html><html><head><script src='app.js'></script></head><body>Preview</body></html>");
        // Each version of the script sets window.shown to its own value, so inspecting it tells
        // which revision is running.
        Files.writeString(root.resolve("app.js"), "window.shown='one';window.CBNDevReady=true;");
        Minecraft mc = new Minecraft(game.toFile(), 640, 480);
        CheckRun.platform();
        var screen = new CbnDevelopmentScreen(true, game, root, "cbn-assets://dev/index.html",
                List.of("cbn-assets://dev/app.js"), () -> null);
        mc.gui.setScreen(screen);
        // The match is by prefix, so this status line may carry more text after the revision
        // number.
        tickUntil(screen, "Live development revision 1");
        assertEquals("one", screen.inspect("window.shown").get(10, TimeUnit.SECONDS));

        Files.writeString(root.resolve("app.js"), "window.shown='two';window.CBNDevReady=true;");
        tickUntil(screen, "Live development revision 2");
        assertEquals("two", screen.inspect("window.shown").get(10, TimeUnit.SECONDS));

        // A broken page is rejected with its error, shown on the screen; the last good revision stays.
        Files.writeString(root.resolve("index.html"), "<!doctype html><html><body><script src='app.js'></script></body></html>");
        // Any rejection ends the wait; the next line pins the exact message.
        tickUntil(screen, "Reload rejected: ");
        assertEquals("Reload rejected: Development entry needs an explicit head", screen.reloadStatus());
        var g = new GuiGraphicsExtractor(mc);
        screen.extractRenderState(g, 0, 0, 0);
        // Drawn entries are strings beginning with "text " and then the drawn text; on failure the
        // assertion shows the whole list.
        assertTrue(g.drawn.stream().anyMatch(d -> d.startsWith("text " + screen.reloadStatus())), String.valueOf(g.drawn));
        // The rejected entry did not replace the loaded page, which still reports the value from
        // revision two.
        assertEquals("two", screen.inspect("window.shown").get(10, TimeUnit.SECONDS));
        mc.gui.setScreen(null);
    }

    private static void tickUntil(CbnDevelopmentScreen screen, String status) throws InterruptedException {
        // The test calls tick itself between status reads, every 50 ms, for up to 20 seconds.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; Thread.sleep(50)) {
            screen.tick();
            if (screen.reloadStatus().startsWith(status)) return;
        }
        fail("status stays " + screen.reloadStatus());
    }
}
