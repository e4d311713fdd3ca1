package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 23 on the software path: the workbench and model pages load and answer the probe their owner
 * evaluates, and the workbench page's callbacks reach the dev tools, in the stand-in game where the
 * options, keyboard, mouse and tick mixins hand them the player's keys and clicks.
 */
class DevPagesTest {
    static {
        // Set when the class loads, before the test starts the game.
        System.setProperty("cbn.development", "true");
        System.setProperty("cbn.webgpu.softwareOnly", "true");
    }

    @TempDir Path game;
    private CheckRun run;

    @Test
    void pagesAnswerTheirProbesAndTheWorkbenchCallbacksSwitchAndCloseViews() throws Exception {
        // The game is played at GUI scale 1, so its GUI coordinates are the window's pixels.
        Files.writeString(game.resolve("options.txt"), "guiScale:1\n");
        // The field lets the helpers reach the run; the try closes it.
        try (CheckRun opened = run = new CheckRun(game, false)) {
            run.type("key f10");
            // The workbench page (1100x672 CSS pixels, centred) reports its size and no model lab.
            var workbench = ready(1);
            assertEquals(1100, workbench.get("width").getAsInt());
            assertFalse(workbench.get("models").getAsBoolean());

            // dev.open from the page's "V Model previews" button opens the model page, whose probe
            // finds its lab.
            click("[data-mode='11']");
            run.await("CBN_DEVTOOLS_OPEN: mode=11");
            assertEquals(true, ready(2).get("models").getAsBoolean());

            // lab.close from the workbench's close button gives the cursor back.
            run.type("key f10");
            ready(3);
            click("#close");
            run.await(() -> !CbnGpuDevTools.ownsCursor());
        }
    }

    private String logged() { return run.log(); }

    /** Waits for the n-th ready probe to be logged and gives its JSON. */
    private com.google.gson.JsonObject ready(int n) {
        String mark = "CBN_DEVTOOLS_MODELS_READY: ";
        // With -1 split keeps trailing empty pieces, so n marks give n + 1 pieces even when the
        // last mark ends the log.
        run.await(() -> logged().split(mark, -1).length > n);
        // The piece after the n-th mark; its first line holds the JSON from the first '{'.
        String line = logged().split(mark, -1)[n].lines().findFirst().orElseThrow();
        return JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
    }

    /** Clicks the centre of the workbench element; at GUI scale 1 the page sits 90,24 into the window. */
    private void click(String selector) throws Exception {
        // Fills the dev-bound text as the game does, so the page lays out as it does there.
        int[] at = CheckRun.centre(game, "/assets/cbn/webgpu/dev-tools.html", 1100, 672,
                "var b=document.querySelectorAll('[data-bind^=dev]');for(var i=0;i<b.length;i++)b[i].textContent='status'", selector);
        // The 1100x672 page centred in 1280x720: (1280-1100)/2 = 90, (720-672)/2 = 24.
        run.type("click " + (90 + at[0]) + " " + (24 + at[1]));
    }
}
