/*
 * Runs AsyncBrowser pages end to end. The tests cover asset pages, binding patches, page
 * callbacks, dispatched events, warm hiding and eviction, texture slots and animated media. Each
 * test opens its browsers through open or adds them to opened, so the after-each hook closes them.
 * eval blocks for up to 10 seconds per script result, and await polls a probe every 20 ms for up
 * to 15 seconds. The os.name and os.arch properties are replaced before all tests and put back
 * afterwards.
 */
package com.melmetor.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.melmetor.core.BindingPatch;
import com.melmetor.core.ViewLifetime;
import com.melmetor.core.ViewSize;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Browser jobs through the project's classes on the stand-in runtime (stubs/runtime). */
class BrowserRuntimeTest {
    private static final ViewSize SIZE = new ViewSize(160, 120);
    private static final Duration WARM = Duration.ofSeconds(30);
    private static String osName, osArch;
    @TempDir
    static Path game;
    private final List<AsyncBrowser> opened = new ArrayList<>();

    /**
     * setProperty returns the previous value, which is kept so platform can restore it.
     */
    @BeforeAll
    static void windows() {
        // The runtime admits Windows x64 only; the stand-in is presented as that platform.
        osName = System.setProperty("os.name", "Windows 11");
        osArch = System.setProperty("os.arch", "amd64");
    }

    @AfterAll
    static void platform() {
        System.setProperty("os.name", osName);
        System.setProperty("os.arch", osArch);
    }

    @AfterEach
    void close() {
        // JUnit creates a new instance for each test by default, so this list holds only the
        // current test's browsers.
        opened.forEach(AsyncBrowser::close);
    }

    private AsyncBrowser open(String body) {
        var browser = new AsyncBrowser(game, SIZE, 1, "<!DOCTYPE html><html><head></head>" + body + "</html>");
        opened.add(browser);
        return browser;
    }

    private static String eval(AsyncBrowser browser, String script) {
        // A failed or timed-out evaluation becomes an AssertionError that carries the cause, so
        // the test fails with that cause.
        try { return browser.evaluate(script).get(10, TimeUnit.SECONDS); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    /** Polls until the probe gives something other than null, false or "". */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15); System.nanoTime() < end; Thread.sleep(20)) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value) && !"".equals(value)) return value;
        }
        // fail is generic in its return type, so its result can be returned as T.
        return fail("timed out");
    }

    @Test
    void assetPageLoadsItsFilesFromTheirAddresses() throws Exception {
        // The page loads one script and the stylesheet by relative address and one script by
        // absolute cbn-assets address. The expected "app,more" shows that both scripts ran in
        // order. The colour #102030 is computed back as rgb(16, 32, 48), and the page's location
        // is the entry address.
        var files = Map.of("main.html", "<!DOCTYPE html><html><head><link rel='stylesheet' href='css/page.css'>"
                + "<script src='js/app.js'></script><script src='cbn-assets://ui/js/more.js'></script></head><body></body></html>",
                "css/page.css", "body{background-color:#102030}", "js/app.js", "var loaded=['app'];", "js/more.js", "loaded.push('more');");
        var document = new AssetResolver("ui", path -> files.containsKey(path)
                ? new ByteArrayInputStream(files.get(path).getBytes(StandardCharsets.UTF_8)) : null, List.of())
                .document("cbn-assets://ui/main.html", List.of("cbn-assets://ui/css/page.css", "cbn-assets://ui/js/app.js",
                        "cbn-assets://ui/js/more.js"));
        var browser = new AsyncBrowser(game, SIZE, 1, document, false);
        opened.add(browser);
        assertEquals("app,more|rgb(16, 32, 48)|cbn-assets://ui/main.html",
                eval(browser, "loaded.join()+'|'+getComputedStyle(document.body).backgroundColor+'|'+location.href"));
    }

    @Test
    void bindingPatchShowsInTheDom() throws Exception {
        var browser = open("<body><span id='bound' data-bind='hud.title'></span></body>");
        // bindings reports true when it accepts the patch. The DOM changes later, so the check
        // polls.
        assertTrue(browser.bindings(new BindingPatch(Map.of("hud.title", "Hello"))));
        assertEquals("Hello", await(() -> eval(browser, "document.getElementById('bound').textContent")));
    }

    @Test
    void pageCallbackReachesItsHandlerOnlyWhenPermitted() throws Exception {
        var browser = open("<body></body>");
        var received = new ArrayList<String>();
        browser.callbacks().register("ui.pick", received::add);
        // Waits until the page exposes NativeUI and that object lists the registered name.
        await(() -> eval(browser, "window.NativeUI ? NativeUI.has('ui.pick') : false").equals("true"));
        // send returns true for a registered name and false for one that was never registered.
        assertEquals("true,false", eval(browser, "NativeUI.send('ui.pick',{slot:2})+','+NativeUI.send('ui.secret',1)"));
        // Handlers run only through dispatch, here on the test thread, so it is polled until a
        // queued call is delivered.
        await(() -> browser.callbacks().dispatch(4) > 0);
        // The object sent by the page arrives as its JSON text.
        assertEquals(List.of("{\"slot\":2}"), received);
    }

    @Test
    void dispatchedEventReachesThePage() throws Exception {
        var browser = open("<body><script>var seen='';addEventListener('cbn.ping',function(e){seen=e.detail.n})</script></body>");
        await(() -> browser.frameSize());
        // The event's detail carries n = 5, and the listener copies it into seen.
        assertEquals("true", browser.dispatchEvent("cbn.ping", "{\"n\":5}").get(10, TimeUnit.SECONDS));
        assertEquals("5", eval(browser, "seen"));

        // An evaluation still queued when the browser closes fails instead of never answering.
        var owner = new java.util.concurrent.CountDownLatch(1);
        // Occupies the owner executor with a task that waits on the latch, so the next evaluation
        // stays queued until after close.
        AsyncBrowser.ownerExecutor().execute(() -> { try { owner.await(); } catch (InterruptedException e) { } });
        var queued = browser.evaluate("seen");
        browser.close();
        owner.countDown();
        browser.stopped().get(10, TimeUnit.SECONDS);
        assertTrue(queued.isCompletedExceptionally());
    }

    @Test
    void warmViewsParkShowAndEvictPastTwo() throws Exception {
        var a = open("<body></body>");
        var b = open("<body></body>");
        var c = open("<body></body>");
        // hideWarm parks the view; the page can see this through CBNViewLifetime.hidden, and show
        // clears it again.
        assertTrue(a.hideWarm(WARM).get(15, TimeUnit.SECONDS));
        assertEquals(ViewLifetime.HIDDEN_WARM, a.lifetime());
        assertEquals("true", eval(a, "String(CBNViewLifetime.hidden)"));
        assertTrue(a.show().get(15, TimeUnit.SECONDS));
        assertEquals("false", eval(a, "String(CBNViewLifetime.hidden)"));
        // With three views hidden warm, the one hidden first in this loop (a) is released and the
        // other two stay warm.
        for (var browser : List.of(a, b, c)) assertTrue(browser.hideWarm(WARM).get(15, TimeUnit.SECONDS));
        a.stopped().get(10, TimeUnit.SECONDS);
        assertEquals(ViewLifetime.RELEASED, a.lifetime());
        assertEquals(List.of(ViewLifetime.HIDDEN_WARM, ViewLifetime.HIDDEN_WARM), List.of(b.lifetime(), c.lifetime()));
    }

    @Test
    void textureSlotsReachThePage() throws Exception {
        var browser = open("<body></body>");
        var slot = browser.textures().register("face", 2, 2);
        // 16 bytes fill the 2 by 2 slot at four bytes per pixel. The page then sees the slot by
        // name under cbn.textures.
        assertTrue(slot.offer(1, ByteBuffer.allocate(16)));
        assertEquals("cbntex-1", await(() -> eval(browser, "window.cbn && cbn.textures && cbn.textures.face || ''")));
    }

    @Test
    void animatedMediaPlaysIntoItsSlot() throws Exception {
        // Searches each PATH directory, split on ':', for an executable ffmpeg. The test fails if
        // none is found.
        Path ffmpeg = Stream.of(System.getenv("PATH").split(":")).map(dir -> Path.of(dir, "ffmpeg"))
                .filter(Files::isExecutable).findFirst().orElseThrow(() -> new AssertionError("ffmpeg not installed"));
        Path clip = game.resolve("clip.webm");
        // Encodes half a second of solid 16 by 8 colour at 30 frames per second into VP9 WebM with
        // an alpha-capable pixel format.
        var make = new ProcessBuilder(ffmpeg.toString(), "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=16x8:d=0.5:r=30",
                "-c:v", "libvpx-vp9", "-pix_fmt", "yuva420p", clip.toString()).inheritIO().start();
        assertEquals(0, make.waitFor());
        // The page records each cbn.media status and declares only the slot 'clip' visible.
        var browser = open("<body><script>var statuses=[];addEventListener('cbn.media',function(e){statuses.push(e.detail.status)});"
                + "window.CBN={mediaVisible:function(slot){return slot==='clip'}}</script></body>");
        browser.media(Map.of("clip", new AnimatedMedia.Request(clip, ffmpeg, game.resolve("media"), AnimatedMedia.Format.AUTO)));
        // Waits until at least one frame has been delivered before checking that the page received
        // a "playing" status.
        await(() -> browser.mediaFrames() > 0);
        assertTrue(eval(browser, "statuses.join()").contains("playing"));
    }
}
