package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 26, interactive, in the stand-in game on the stand-in GPU bundle: CbnMod's tick listener and
 * GUI layer run the showcase in the game's own loop, the mouse mixin hands it the player's clicks.
 * The lab page has no WebGPU there (HtmlUnit has no navigator.gpu), but its exit button and the
 * native cleanup behind it work.
 */
class ShowcaseTest {
    static {
        // Set in the static block, before any test, so it is in place when CheckRun starts the
        // game.
        System.setProperty("cbn.webgpu.showcase", "true");
    }

    @TempDir Path game;

    @Test
    void showcaseOpensTheLabInItsWorldAndThePagesExitButtonClosesItCleanly() throws Exception {
        try (var run = new CheckRun(game, true)) {
            // Once the lab is drawn over the window, before the showcase reads its state, the player
            // clicks Exit (CSS centre halved: the 1280x720 lab fills the window at GUI scale 2).
            run.await(() -> Pattern.compile("\\[draw] .*blit \\S+ 0,0 1280x720").matcher(run.log()).find());
            // Centre of #exit in the lab's 1280x720 CSS pixels; halving gives GUI coordinates,
            // e.g. 640,360 becomes 320,180.
            int[] exit = CheckRun.centre(game, "/assets/cbn/webgpu/kinetic-lab.html", 1280, 720, "", "#exit");
            run.type("click " + exit[0] / 2.0 + " " + exit[1] / 2.0);
            run.ended();
            String out = run.log();
            var size = run.mc().getWindow();
            // 1280x720 at scale 2 is the window the halving above depends on.
            assertEquals(List.of(1280, 720, 2), List.of(size.getWidth(), size.getHeight(), size.getGuiScale()));
            assertTrue(out.contains("CBN_WEBGPU_SHOWCASE_OPEN: 1280x720 physical pixels, GUIscale=2 native HUD, automated=false"), out);
            // lab.close from the page closed the lab once; its native views, surfaces and GUI leases
            // were all given back before the game was stopped.
            assertTrue(out.contains("CBN_WEBGPU_MINECRAFT_SHOWCASE_CLOSED: ")
                    && out.contains("nativeCloseCallbacks=1 trackedCleanup=0"), out);
            // Any FAIL line in the log fails the run, whatever passed above.
            assertFalse(out.contains("FAIL"), out);
        }
    }
}
