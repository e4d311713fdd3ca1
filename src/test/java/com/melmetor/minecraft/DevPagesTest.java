package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonParser;
import com.melmetor.browser.AssetResolver;
import com.melmetor.browser.AsyncBrowser;
import com.melmetor.core.ViewSize;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * Job 23 on the software path: the developer pages load and answer the probe their owner
 * evaluates, and the workbench page's callbacks reach the dev tools, driven as the options,
 * keyboard, mouse and tick mixins call them.
 */
class DevPagesTest {
    static {
        System.setProperty("cbn.development", "true");
        System.setProperty("cbn.webgpu.softwareOnly", "true");
    }

    @TempDir static Path game;
    private static Minecraft mc;
    private CheckRun run;

    @BeforeAll
    static void start() throws Exception {
        mc = new Minecraft(game.toFile(), 1280, 720);
        mc.options.guiScale().set(1);
        mc.resizeGui();
        CheckRun.platform(false);
    }

    @Test
    void pagesAnswerTheirProbesAndTheWorkbenchCallbacksSwitchAndCloseViews() throws Exception {
        try (CheckRun opened = run = new CheckRun()) {
            CbnGpuDevTools.mappings();
            CbnGpuDevTools.tick();
            press(GLFW.GLFW_KEY_F10);
            // The workbench page (1100x672 CSS pixels, centred) reports its size and no model lab.
            var workbench = ready(1);
            assertEquals(1100, workbench.get("width").getAsInt());
            assertFalse(workbench.get("models").getAsBoolean());

            // dev.open from the page's "V Model previews" button opens the model page, whose probe
            // finds its lab.
            click("[data-mode='11']");
            until(() -> logged().contains("CBN_DEVTOOLS_OPEN: mode=11"));
            assertEquals(true, ready(2).get("models").getAsBoolean());

            // lab.close from the workbench's close button gives the cursor back.
            press(GLFW.GLFW_KEY_F10);
            ready(3);
            click("#close");
            until(() -> !CbnGpuDevTools.ownsCursor());
        }
    }

    /**
     * The stencil and timestamp labs, resolved under their mounts as the dev tools resolve them,
     * load their scripts and answer the dev tools' health probe, here with their missing WebGPU.
     */
    @Test
    void labPagesAnswerTheHealthProbeWithTheirWebGpuError() throws Exception {
        for (String lab : List.of("stencil", "timestamp")) {
            var page = Pattern.compile("<script src=\"([^\"]+)\"").matcher(new String(CbnGpuDevTools.class
                    .getResourceAsStream("/assets/cbn/webgpu/" + lab + "-lab.html").readAllBytes(), StandardCharsets.UTF_8));
            var scripts = new ArrayList<String>();
            while (page.find()) scripts.add("cbn-assets://gpu-" + lab + "s/" + page.group(1));
            var document = new AssetResolver("gpu-" + lab + "s", AssetResolver.classpath(CbnGpuDevTools.class, "/assets/cbn/webgpu/"),
                    List.of()).document("cbn-assets://gpu-" + lab + "s/" + lab + "-lab.html", scripts);
            var browser = new AsyncBrowser(game, new ViewSize(1280, 720), 1, document, true);
            try {
                assertEquals("ERROR:WebGPU unavailable: navigator.gpu is missing", browser.evaluate(
                        "(window.cbnShowcase&&cbnShowcase.state===-1)?'ERROR:'+cbnShowcase.error:"
                        + "(window.cbnGpuTest&&cbnGpuTest.state===-1)?'ERROR:'+cbnGpuTest.error:"
                        + "JSON.stringify(window.cbnGpuTest||{state:0})").get(10, TimeUnit.SECONDS));
            } finally { browser.close(); }
        }
    }

    private String logged() { return run.log(); }

    private void press(int key) {
        CbnGpuDevTools.key(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(key, 0, 0));
        CbnGpuDevTools.key(mc.getWindow().handle(), GLFW.GLFW_RELEASE, new KeyEvent(key, 0, 0));
    }

    /** Ticks until the n-th ready probe is logged and gives its JSON. */
    private com.google.gson.JsonObject ready(int n) throws InterruptedException {
        String mark = "CBN_DEVTOOLS_MODELS_READY: ";
        until(() -> logged().split(mark, -1).length > n);
        String line = logged().split(mark, -1)[n].lines().findFirst().orElseThrow();
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    /** One game tick and frame, as the tick mixin and CbnMod's GUI layer run the dev tools. */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; Thread.sleep(50)) {
            CbnGpuDevTools.tick();
            CbnGpuDevTools.render(new GuiGraphicsExtractor(mc));
            if (done.getAsBoolean()) return;
        }
        fail("timed out; log:\n" + logged());
    }

    /** Clicks the centre of the workbench element; at GUI scale 1 the page sits 90,24 into the window. */
    private void click(String selector) throws Exception {
        int[] at = CheckRun.centre(game, "/assets/cbn/webgpu/dev-tools.html", 1100, 672,
                "var b=document.querySelectorAll('[data-bind^=dev]');for(var i=0;i<b.length;i++)b[i].textContent='status'", selector);
        double x = 90 + at[0], y = 24 + at[1];
        long window = mc.getWindow().handle();
        CbnGpuDevTools.move(window, x, y);
        CbnGpuDevTools.button(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, x, y);
        CbnGpuDevTools.button(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, x, y);
    }
}
