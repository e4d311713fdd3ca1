package com.melmetor.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import com.melmetor.core.BindingPatch;
import com.melmetor.core.InputCaptureMode;
import com.melmetor.core.NativeDisplay;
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
        opened.forEach(AsyncBrowser::close);
    }

    private AsyncBrowser open(String body) {
        var browser = new AsyncBrowser(game, SIZE, 1, "<!DOCTYPE html><html><head></head>" + body + "</html>");
        opened.add(browser);
        return browser;
    }

    private static String eval(AsyncBrowser browser, String script) {
        try { return browser.evaluate(script).get(10, TimeUnit.SECONDS); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    /** Polls until the probe gives something other than null, false or "". */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15); System.nanoTime() < end; Thread.sleep(20)) {
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value) && !"".equals(value)) return value;
        }
        return fail("timed out");
    }

    @Test
    void stateReachesThePageAndItsCommandsComeBackOverPaintedFrames() throws Exception {
        var browser = open("<body style='background:#336699;color:#ffffff'><p>Ready</p><script>var queue=[];"
                + "window.CBN={receive:function(s){queue.push({type:'echo',count:s.count})},"
                + "drain:function(){var out=JSON.stringify(queue);queue=[];return out}}</script></body>");
        browser.state("{\"count\":3}");
        assertEquals("[{\"type\":\"echo\",\"count\":3}]", await(browser::pollCommands));
        var pixels = ByteBuffer.allocateDirect(SIZE.rgbaBytes());
        await(() -> browser.copyFrame(SIZE, pixels));
        assertEquals(List.of(0x33, 0x66, 0x99, 0xff), List.of(pixels.get(0) & 0xff, pixels.get(1) & 0xff,
                pixels.get(2) & 0xff, pixels.get(3) & 0xff));
        int text = 0;
        for (int i = 0; i < SIZE.rgbaBytes(); i += 4) if (pixels.getInt(i) != pixels.getInt(0)) text++;
        assertTrue(text > 0, "the page's text is drawn over its background");
        assertNull(browser.failure());
    }

    @Test
    void assetPageLoadsItsFilesFromTheirAddresses() throws Exception {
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
        assertTrue(browser.bindings(new BindingPatch(Map.of("hud.title", "Hello"))));
        assertEquals("Hello", await(() -> eval(browser, "document.getElementById('bound').textContent")));
    }

    @Test
    void pageCallbackReachesItsHandlerOnlyWhenPermitted() throws Exception {
        var browser = open("<body></body>");
        var received = new ArrayList<String>();
        browser.callbacks().register("ui.pick", received::add);
        await(() -> eval(browser, "window.NativeUI ? NativeUI.has('ui.pick') : false").equals("true"));
        assertEquals("true,false", eval(browser, "NativeUI.send('ui.pick',{slot:2})+','+NativeUI.send('ui.secret',1)"));
        await(() -> browser.callbacks().dispatch(4) > 0);
        assertEquals(List.of("{\"slot\":2}"), received);
    }

    @Test
    void dispatchedEventReachesThePage() throws Exception {
        var browser = open("<body><script>var seen='';addEventListener('cbn.ping',function(e){seen=e.detail.n})</script></body>");
        await(() -> browser.frameSize());
        assertEquals("true", browser.dispatchEvent("cbn.ping", "{\"n\":5}").get(10, TimeUnit.SECONDS));
        assertEquals("5", eval(browser, "seen"));
    }

    @Test
    void typedTextReachesTheFocusedField() throws Exception {
        var browser = open("<body><input id='name' style='position:absolute;left:20px;top:30px;width:80px;height:20px'>"
                + "<script>var keys=[];addEventListener('keyup',function(e){keys.push(e.keyCode)})</script></body>");
        var input = browser.inputController(control -> { });
        input.mode(InputCaptureMode.ALL);
        await(() -> browser.frameSize());
        input.mouseDown(1, 40, 35, true);
        input.mouseUp(1, 40, 35);
        input.character("hey");
        input.keyDown(259, 8, 0);
        input.keyUp(259, 0);
        assertEquals("he", await(() -> eval(browser, "document.getElementById('name').value").equals("he") ? "he" : null));
        assertEquals("true", eval(browser, "document.activeElement.id==='name'&&keys.indexOf(8)>=0"));
    }

    @Test
    void warmViewsParkShowAndEvictPastTwo() throws Exception {
        var a = open("<body></body>");
        var b = open("<body></body>");
        var c = open("<body></body>");
        assertTrue(a.hideWarm(WARM).get(15, TimeUnit.SECONDS));
        assertEquals(ViewLifetime.HIDDEN_WARM, a.lifetime());
        assertEquals("true", eval(a, "String(CBNViewLifetime.hidden)"));
        assertTrue(a.show().get(15, TimeUnit.SECONDS));
        assertEquals("false", eval(a, "String(CBNViewLifetime.hidden)"));
        for (var browser : List.of(a, b, c)) assertTrue(browser.hideWarm(WARM).get(15, TimeUnit.SECONDS));
        a.stopped().get(10, TimeUnit.SECONDS);
        assertEquals(ViewLifetime.RELEASED, a.lifetime());
        assertEquals(List.of(ViewLifetime.HIDDEN_WARM, ViewLifetime.HIDDEN_WARM), List.of(b.lifetime(), c.lifetime()));
    }

    @Test
    void textureSlotsReachThePage() throws Exception {
        var browser = open("<body></body>");
        var slot = browser.textures().register("face", 2, 2);
        assertTrue(slot.offer(1, ByteBuffer.allocate(16)));
        assertEquals("cbntex-1", await(() -> eval(browser, "window.cbn && cbn.textures && cbn.textures.face || ''")));
    }

    @Test
    void nativeViewportPlacementsComeFromThePage() throws Exception {
        var browser = open("<body><div data-viewport='item' data-kind='item' data-source='minecraft:apple'"
                + " style='position:absolute;left:10px;top:20px;width:32px;height:32px'></div></body>");
        browser.nativeViewports().register("item");
        var pixels = ByteBuffer.allocateDirect(SIZE.rgbaBytes());
        var frame = await(() -> {
            var next = browser.copySurface(SIZE, pixels, true);
            return next == null || next.viewports().isEmpty() ? null : next;
        });
        var placement = frame.viewports().getFirst();
        assertEquals(List.of(10.0, 20.0, 32.0, 32.0), List.of(placement.x(), placement.y(), placement.width(), placement.height()));
        assertEquals(NativeDisplay.Kind.ITEM, placement.display().kind());
        assertEquals("minecraft:apple", placement.display().source());
    }

    @Test
    void graphicsProbeReportsWhatThePageCanDraw() throws Exception {
        try (var view = new BrowserView(game, SIZE, "<html><body></body></html>")) {
            await(view::documentReady);
            var report = JsonParser.parseString(view.graphicsCapabilities()).getAsJsonObject();
            assertTrue(report.get("canvas2d").getAsBoolean());
            assertFalse(report.get("webgpu").getAsBoolean());
            assertEquals(1, report.get("devicePixelRatio").getAsInt());
        }
    }

    @Test
    void animatedMediaPlaysIntoItsSlot() throws Exception {
        Path ffmpeg = Stream.of(System.getenv("PATH").split(":")).map(dir -> Path.of(dir, "ffmpeg"))
                .filter(Files::isExecutable).findFirst().orElseThrow(() -> new AssertionError("ffmpeg not installed"));
        Path clip = game.resolve("clip.webm");
        var make = new ProcessBuilder(ffmpeg.toString(), "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=red:s=16x8:d=0.5:r=30",
                "-c:v", "libvpx-vp9", "-pix_fmt", "yuva420p", clip.toString()).inheritIO().start();
        assertEquals(0, make.waitFor());
        var browser = open("<body><script>var statuses=[];addEventListener('cbn.media',function(e){statuses.push(e.detail.status)});"
                + "window.CBN={mediaVisible:function(slot){return slot==='clip'}}</script></body>");
        browser.media(Map.of("clip", new AnimatedMedia.Request(clip, ffmpeg, game.resolve("media"), AnimatedMedia.Format.AUTO)));
        await(() -> browser.mediaFrames() > 0);
        assertTrue(eval(browser, "statuses.join()").contains("playing"));
    }
}
