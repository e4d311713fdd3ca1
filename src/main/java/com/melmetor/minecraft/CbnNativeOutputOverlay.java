/*
 * Ties one GpuBrowser to the native window output of ExperimentalWebGpu. The constructor checks
 * for the OpenGL backend, reads the output size and opens the browser at that size. Each
 * render-thread call to frame presents the output, resizes the browser when the output size
 * changes, and keeps browser visibility in line with both the caller's flag and the output's
 * suspended state. Teardown takes two steps: close hides the output and closes the browser, then
 * closeOutputAfterStopped closes the output once stopped() has completed.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AssetDocument;
import com.melmetor.browser.ExperimentalWebGpu;
import com.melmetor.browser.GpuBrowser;
import com.melmetor.core.ViewSize;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/**
 * Minecraft-facing owner for one browser view presented through the native window output.
 * Checked methods must be called on the render thread that constructed it.
 */
public final class CbnNativeOutputOverlay implements AutoCloseable
{
  /**
   * Records the thread that built the overlay; check() rejects calls from any other thread.
   */
  private final Thread owner = Thread.currentThread();
  private final GpuBrowser browser;
  private ExperimentalWebGpu.NativeOutput output;
  private boolean closed;
  private boolean visible = true;
  private boolean browserVisible = true;
  /**
   * Stays false until the browser is ready when the first observation reported no reserved bytes.
   * Until then, frame presents nothing.
   */
  private boolean outputInitialized;

  public CbnNativeOutputOverlay(Path game, AssetDocument document)
  {
    check();
    if (!"OpenGL".equals(RenderSystem.getDevice().getDeviceInfo().backendName())) {
      throw new IllegalStateException("Native window output needs actual OpenGL sharing");
    }

    // Observed before the browser opens so that its width and height size the view. A positive
    // reservedBytes means the output is already set up, so frame need not wait for readiness.
    output = ExperimentalWebGpu.observeNativeOutput(false);
    outputInitialized = output.reservedBytes() > 0;
    if (output.suspended()) {
      throw new IllegalStateException("Open native overlay only at admitted positive window dimensions");
    }

    browser = ExperimentalWebGpu.open(
        game,
        new ViewSize(output.width(), output.height()),
        1.0,
        document
    );
  }

  private void check()
  {
    if (Thread.currentThread() != owner || !RenderSystem.isOnRenderThread()) {
      throw new IllegalStateException("Native output overlay belongs to its original render context");
    }
  }

  public CompletableFuture<Void> ready()
  {
    return browser.ready();
  }

  public CompletableFuture<Void> stopped()
  {
    return browser.stopped();
  }

  public Throwable failure()
  {
    return browser.failure();
  }

  public CompletableFuture<String> evaluate(String code)
  {
    check();
    return browser.evaluate(code);
  }

  public ExperimentalWebGpu.NativeOutput output()
  {
    check();
    return output;
  }

  /** Presents the native output, then follows its new size and visibility. */
  public boolean frame()
  {
    check();
    if (closed) {
      return false;
    }

    if (browser.failure() != null) {
      throw new IllegalStateException("Native window owner failed", browser.failure());
    }

    // While the output is not set up and the browser is still starting, frame returns false
    // without presenting. Once the browser is ready, the output is observed again and later frames
    // present directly.
    if (!outputInitialized) {
      if (!browser.ready().isDone()) {
        return false;
      }
      browser.ready().join();
      ExperimentalWebGpu.observeNativeOutput(false);
      outputInitialized = true;
    }

    boolean submitted = ExperimentalWebGpu.presentNativeOutput();
    ExperimentalWebGpu.NativeOutput next = ExperimentalWebGpu.nativeOutputState();

    // The browser is resized only when a non-suspended output changes size, e.g. from 1280x720 to
    // 960x540. A suspended output leaves the browser at its old size.
    if (!next.suspended() && (
        next.width() != output.width()
            || next.height() != output.height()
    )) {
      browser.resize(new ViewSize(next.width(), next.height()), 1.0);
    }

    // The browser is shown only when the caller wants it and the output is not suspended.
    // browserVisible remembers the last state sent, so browser.visible runs only on a change.
    boolean show = visible && !next.suspended();
    if (show != browserVisible) {
      browser.visible(show);
      browserVisible = show;
    }

    // Stored after the comparison so that the next frame compares against this one.
    output = next;
    return submitted;
  }

  public void visible(boolean value)
  {
    check();
    if (closed) {
      return;
    }

    visible = value;
    ExperimentalWebGpu.nativeOutputVisible(value);
    // Uses the last output seen by frame, so a suspended output keeps the browser hidden even when
    // value is true.
    boolean show = value && !output.suspended();
    if (show != browserVisible) {
      browser.visible(show);
      browserVisible = show;
    }
  }

  @Override
  public void close()
  {
    check();
    if (closed) {
      return;
    }

    closed = true;
    ExperimentalWebGpu.nativeOutputVisible(false);
    // The native output itself is closed later by closeOutputAfterStopped(), once the browser has stopped.
    browser.close();
  }

  public void closeOutputAfterStopped()
  {
    check();
    // The overlay must be closed and the browser fully stopped. After that, join can only rethrow
    // a failure from the stop.
    if (!closed || !stopped().isDone()) {
      throw new IllegalStateException("Retire native view before closing output");
    }

    stopped().join();
    ExperimentalWebGpu.closeNativeOutput();
  }
}
