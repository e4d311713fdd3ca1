/*
 * Development-only end-to-end test of the native window output inside the running game. tick
 * drives it as a state machine over phase, and render presents one overlay frame per call. The
 * phases prepare the runtime from system properties, open an overlay and wait for its page to
 * report enough frames. They then resize the window twice and check that the output follows, hide
 * and re-show it, close it, and check that the native status reports nothing left over. Results go
 * into a JSON report written to the game directory. Any throwable, or reaching 1500 ticks, goes to
 * fail, which cleans up and stops the game.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AssetResolver;
import com.melmetor.browser.ExperimentalWebGpu;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CbnNativeOutputSmoke
{
  /**
   * Both system properties must be true, e.g. -Dcbn.development=true and
   * -Dcbn.webgpu.nativeOutputSmoke=true. Otherwise render and tick return at once.
   */
  public static final boolean ENABLED = Boolean.getBoolean("cbn.development")
      && Boolean.getBoolean("cbn.webgpu.nativeOutputSmoke");

  private static final Logger LOG = LoggerFactory.getLogger("CBN-Native-Output");

  private static CbnNativeOutputOverlay overlay;
  /**
   * Step of the tick state machine: 0 to 10 while the test runs, 90 after a pass, 99 after fail.
   * Values of 90 and above stop all further work.
   */
  private static int phase;
  private static int ticks;
  /**
   * Counts ticks spent in the current phase. It is reset on each phase change that needs a settle
   * delay.
   */
  private static int wait;
  private static int renderCalls;
  /**
   * generation and presents are output counters from the previous check. Later phases require them
   * to have grown, or, while the output is hidden, to stay equal.
   */
  private static long generation;
  private static long presents;
  private static String lastState = "not evaluated";
  private static CompletableFuture<String> probe;
  private static JsonObject report = new JsonObject();

  private CbnNativeOutputSmoke()
  {
  }

  private static void need(boolean value, String message)
  {
    if (!value) {
      throw new IllegalStateException(message);
    }
  }

  private static String required(String key)
  {
    // Reads cbn.webgpu.<key>, e.g. cbn.webgpu.bundle. A missing or blank value ends the test
    // through need.
    String value = System.getProperty("cbn.webgpu." + key, "");
    need(!value.isBlank(), "Explicit isolated runtime property " + key);
    return value;
  }

  public static void render()
  {
    // There is nothing to present before the overlay exists or after the test has ended.
    if (!ENABLED || overlay == null || phase >= 90) {
      return;
    }

    try {
      renderCalls++;
      overlay.frame();
    } catch (Throwable e) {
      fail(e);
    }
  }

  public static void tick()
  {
    if (!ENABLED || phase >= 90) {
      return;
    }

    Minecraft mc = Minecraft.getInstance();
    Path game = mc.gameDirectory.toPath();

    try {
      // ++ticks counts every tick, so the run fails at tick 1500 whatever the phase. The message
      // carries progress details for diagnosis.
      need(
          ++ticks < 1500,
          "Native output test deadline phase=" + phase
              + " renders=" + renderCalls
              + " state=" + lastState
              + " output=" + (overlay == null ? "none" : overlay.output())
      );
      if (overlay != null) {
        need(overlay.failure() == null, "Native owner failure: " + overlay.failure());
      }

      if (phase == 0) {
        mc.options.pauseOnLostFocus = false;
        ExperimentalWebGpu.prepare(
            game,
            Path.of(required("bundle")),
            required("pin"),
            Path.of(required("compiler"))
        );
        ExperimentalWebGpu.selectNativeOutput(true);
        phase = 1;
      } else if (phase == 1 && ticks > 100 && mc.gui.overlay() == null) {
        mc.getWindow().setWindowed(1280, 720);
        mc.options.guiScale().set(2);
        mc.resizeGui();
        mc.options.framerateLimit().set(60);

        AssetResolver assets = new AssetResolver(
            "native-window",
            p -> CbnNativeOutputSmoke.class.getResourceAsStream(
                "/assets/cbn/webgpu/" + p
            ),
            List.of()
        );
        overlay = new CbnNativeOutputOverlay(
            game,
            assets.document(
                "cbn-assets://native-window/native-window.html",
                List.of()
            )
        );
        phase = 2;
        wait = 0;
      } else if (phase == 2 && overlay.ready().isDone() && ++wait > 40) {
        overlay.ready().join();
        probe = overlay.evaluate("JSON.stringify(cbnNativeWindow)");
        phase = 3;
      } else if (phase == 3 && probe.isDone()) {
        JsonObject state = JsonParser.parseString(probe.join()).getAsJsonObject();
        lastState = state.toString();
        need(!state.has("error"), "Actual WGSL/DOM error: " + state);
        if (ticks % 100 == 0) {
          LOG.info(
              "CBN_NATIVE_WINDOW_PROGRESS: renders={} state={} output={}",
              renderCalls,
              state,
              overlay.output()
          );
        }
        // Needs 8 frames both reported by the page and presented natively. Otherwise it probes
        // again, so phase 3 polls once per completed evaluation.
        if (
            state.get("frames").getAsInt() >= 8
                && overlay.output().presentedFrames() >= 8
        ) {
          need(state.get("ready").getAsBoolean(), "Actual original-engine DOM/native WGSL ready");
          report.add("initial", state);
          generation = overlay.output().generation();
          presents = overlay.output().presentedFrames();
          LOG.info("CBN_NATIVE_WINDOW_MINECRAFT_RUNNING: {} output={}", state, overlay.output());
          // Shrinks the window and changes the GUI scale. Phase 4 then requires a 960x540 output,
          // showing that the output size follows the window and not the GUI scale.
          mc.getWindow().setWindowed(960, 540);
          mc.options.guiScale().set(3);
          mc.resizeGui();
          phase = 4;
          wait = 0;
        } else {
          probe = overlay.evaluate("JSON.stringify(cbnNativeWindow)");
        }
      } else if (phase == 4 && ++wait > 40) {
        ExperimentalWebGpu.NativeOutput output = overlay.output();
        need(
            output.width() == 960
                && output.height() == 540
                && output.generation() > generation
                && output.presentedFrames() > presents,
            "Actual Minecraft/native resize and GUI-scale independence: " + output
        );
        generation = output.generation();
        presents = output.presentedFrames();
        report.addProperty("resize", true);
        mc.getWindow().setWindowed(1280, 720);
        mc.options.guiScale().set(1);
        mc.resizeGui();
        phase = 5;
        wait = 0;
      } else if (phase == 5 && ++wait > 40) {
        ExperimentalWebGpu.NativeOutput output = overlay.output();
        need(
            output.width() == 1280
                && output.height() == 720
                && output.generation() > generation
                && output.presentedFrames() > presents,
            "Actual native restore: " + output
        );
        report.addProperty("restore", true);
        overlay.visible(false);
        phase = 6;
        wait = 0;
      } else if (phase == 6 && ++wait > 10) {
        presents = overlay.output().presentedFrames();
        phase = 7;
        wait = 0;
      } else if (phase == 7 && ++wait > 15) {
        // While the output is hidden, the presented count must equal the count taken in phase 6
        // after 10 settle ticks.
        need(overlay.output().presentedFrames() == presents, "Hidden native output does not publish");
        report.addProperty("hide", true);
        overlay.visible(true);
        phase = 8;
        wait = 0;
      } else if (phase == 8 && ++wait > 40) {
        need(overlay.output().presentedFrames() > presents, "Actual native visible resume");
        report.addProperty("resume", true);
        // These entries are written as fixed values or read from output counters; the test does
        // not measure them.
        report.addProperty("physicalHdrTest", false);
        report.addProperty("hdrDisplay", overlay.output().scRgb());
        report.addProperty("nativePresents", overlay.output().presentedFrames());
        report.addProperty("displayQueries", overlay.output().displayQueries());
        report.addProperty("MinecraftFpsMeasured", false);
        report.addProperty("normalCPUcopies", 0);
        report.addProperty("fullWebGpuConformance", false);
        overlay.close();
        phase = 9;
      } else if (phase == 9 && overlay.stopped().isDone()) {
        // The output is closed only after the browser has stopped. Then the native status text is
        // requested for the leak check.
        overlay.closeOutputAfterStopped();
        probe = ExperimentalWebGpu.nativeStatus();
        phase = 10;
      } else if (phase == 10 && probe.isDone()) {
        String status = probe.join();
        // Each counter must appear as zero in the status text. The trailing semicolon stops a
        // value such as "views=05" from matching "views=0".
        for (String name : List.of(
            "views=0;",
            "resources=0;",
            "pending=0;",
            "surfaces=0;",
            "outstanding=0;",
            "syncs=0;",
            "callbackPayloads=0;",
            "ntHandles=0;"
        )) {
          need(status.contains(name), "Native cleanup " + name + ": " + status);
        }
        report.addProperty("cleanup", true);
        report.addProperty("passed", true);
        Files.writeString(
            game.resolve("cbn-native-window.json"),
            new GsonBuilder().setPrettyPrinting().create().toJson(report)
        );
        LOG.info("CBN_NATIVE_WINDOW_MINECRAFT_PASS: {}", report);
        // Phase 90 is set before stopping so that any later tick, render or fail call does
        // nothing.
        phase = 90;
        mc.stop();
      }
    } catch (Throwable e) {
      fail(e);
    }
  }

  private static void fail(Throwable error)
  {
    // Only the first failure is handled; a call after a pass or after an earlier failure returns
    // at once.
    if (phase >= 90) {
      return;
    }

    phase = 99;
    LOG.error("CBN_NATIVE_WINDOW_MINECRAFT_FAIL", error);
    // Cleanup errors are logged rather than thrown, so the game is still stopped.
    try {
      if (overlay != null) {
        overlay.close();
      }
      ExperimentalWebGpu.closeNativeOutput();
    } catch (Throwable cleanup) {
      LOG.error("CBN_NATIVE_WINDOW_CLEANUP_FAIL", cleanup);
    }
    Minecraft.getInstance().stop();
  }
}
