package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 23 on the GPU path, in the stand-in game on the stand-in GPU bundle named explicitly: F10
 * opens the workbench as a GPU view, its bridge callbacks work and a lab's health probe answers,
 * with the player's keys and clicks reaching the dev tools through the options, keyboard, mouse and
 * tick mixins and CbnMod's GUI layer. The labs have no WebGPU on the stand-in runtime (HtmlUnit
 * has no navigator.gpu), which their probe reports.
 */
class DevToolsGpuTest {
    static {
        // Set when the class loads, before the test starts the game.
        System.setProperty("cbn.development", "true");
    }

    @TempDir Path game;

    @Test
    void f10OpensTheGpuWorkbenchWhoseCallbacksReachTheirHandlersThenTheTextureLabsProbeReportsItsWebGpuError() throws Exception {
        // The game is played at GUI scale 1, so its GUI coordinates are the 1280x720 page's.
        Files.writeString(game.resolve("options.txt"), "guiScale:1\n");
        // true puts the GPU bundle in place before the game starts.
        try (var run = new CheckRun(game, true)) {
            // Asked for while the GPU runtime warms up, the workbench opens as a GPU view once it is
            // warm, and the Kinetic lab is not prewarmed.
            run.type("key f10");
            run.await("CBN_DEVTOOLS_OPEN: mode=10 1280x720");

            // hud.click from the bridge button reaches its game-thread handler, which counts it.
            int[] hud = CheckRun.centre(game, "/assets/cbn/webgpu/dev-tools.html", 1280, 720,
                    "var b=document.querySelectorAll('[data-bind]');for(var i=0;i<b.length;i++)b[i].textContent='status'", "#hud");
            // No offset: the page fills the 1280x720 window at GUI scale 1.
            run.type("click " + hud[0] + " " + hud[1]);
            run.await(() -> clicks() == 1);
            // The left press took keys as text until dev.inputFocus said no field has focus, so V
            // switches to the model previews.
            run.type("key v");
            run.await("CBN_DEVTOOLS_OPEN: mode=11");

            // B opens the texture lab, whose health probe answers with its page's error; the dev
            // tools retire and give the cursor back.
            run.type("key b");
            run.await("CBN_DEVTOOLS_FAIL");
            assertTrue(run.log().contains("CBN_DEVTOOLS_OPEN: mode=12 1280x720")
                    && run.log().contains("ERROR:WebGPU unavailable: navigator.gpu is missing"), run.log());
            // The failed lab retired the dev tools, which gave the cursor back.
            assertFalse(CbnGpuDevTools.ownsCursor());
        }
    }

    /** The dev tools' count of bridge clicks, which it only shows in the page's bound title. */
    private static int clicks() {
        try {
            // The count is private; reflection reads it.
            var field = CbnGpuDevTools.class.getDeclaredField("clicks");
            field.setAccessible(true);
            // Static field, so the target object is null.
            return field.getInt(null);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
}
