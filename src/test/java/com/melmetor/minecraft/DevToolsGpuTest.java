package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * Job 23 on the GPU path, on the stand-in GPU bundle named explicitly: the workbench as a GPU view,
 * its bridge callbacks, and a lab's health probe, driven as the options, keyboard, mouse and tick
 * mixins and CbnMod's GUI layer call the dev tools. The labs have no WebGPU on the stand-in
 * runtime (HtmlUnit has no navigator.gpu), which their probe reports.
 */
class DevToolsGpuTest {
    static {
        System.setProperty("cbn.development", "true");
    }

    @TempDir Path game;
    private CheckRun run;
    private Minecraft mc;

    @Test
    void gpuWorkbenchCallbacksReachTheirHandlersThenTheTextureLabsProbeReportsItsWebGpuError() throws Exception {
        mc = new Minecraft(game.toFile(), 1280, 720);
        mc.options.guiScale().set(1);
        mc.resizeGui();
        CheckRun.platform(true);
        try (CheckRun opened = run = new CheckRun()) {
            CbnGpuDevTools.mappings();
            CbnGpuDevTools.tick();
            // Asked for while the GPU runtime warms up, the workbench opens as a GPU view once it is
            // warm, and the Kinetic lab is not prewarmed.
            press(GLFW.GLFW_KEY_F10);
            until(() -> run.log().contains("CBN_DEVTOOLS_OPEN: mode=10 1280x720"));

            // hud.click from the bridge button reaches its game-thread handler, which counts it.
            click("#hud");
            until(() -> clicks() == 1);
            // The left press took keys as text until dev.inputFocus said no field has focus, so V
            // switches to the model previews.
            press(GLFW.GLFW_KEY_V);
            until(() -> run.log().contains("CBN_DEVTOOLS_OPEN: mode=11"));

            // B opens the texture lab, whose health probe answers with its page's error; the dev
            // tools retire and give the cursor back.
            press(GLFW.GLFW_KEY_B);
            until(() -> run.log().contains("CBN_DEVTOOLS_FAIL"));
            assertTrue(run.log().contains("CBN_DEVTOOLS_OPEN: mode=12 1280x720")
                    && run.log().contains("ERROR:WebGPU unavailable: navigator.gpu is missing"), run.log());
            assertFalse(CbnGpuDevTools.ownsCursor());
        }
    }

    /** The dev tools' count of bridge clicks, which it only shows in the page's bound title. */
    private static int clicks() {
        try {
            var field = CbnGpuDevTools.class.getDeclaredField("clicks");
            field.setAccessible(true);
            return field.getInt(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private void press(int key) {
        CbnGpuDevTools.key(mc.getWindow().handle(), GLFW.GLFW_PRESS, new KeyEvent(key, 0, 0));
        CbnGpuDevTools.key(mc.getWindow().handle(), GLFW.GLFW_RELEASE, new KeyEvent(key, 0, 0));
    }

    /** One game tick and frame at a time, as the tick mixin and CbnMod's GUI layer run the dev tools. */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; Thread.sleep(20)) {
            CbnGpuDevTools.tick();
            CbnGpuDevTools.render(new GuiGraphicsExtractor(mc));
            CbnGpuFrontTexture.afterGuiDraw();
            if (done.getAsBoolean()) return;
        }
        fail("timed out; log:\n" + run.log());
    }

    /** Clicks the centre of the workbench element; the 1280x720 page fills the window at GUI scale 1. */
    private void click(String selector) throws Exception {
        int[] at = CheckRun.centre(game, "/assets/cbn/webgpu/dev-tools.html", 1280, 720,
                "var b=document.querySelectorAll('[data-bind]');for(var i=0;i<b.length;i++)b[i].textContent='status'", selector);
        long window = mc.getWindow().handle();
        CbnGpuDevTools.move(window, at[0], at[1]);
        CbnGpuDevTools.button(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, at[0], at[1]);
        CbnGpuDevTools.button(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, at[0], at[1]);
    }
}
