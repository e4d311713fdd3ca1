/*
 * Wraps an AsyncBrowser that renders HTML at twice the CSS size, with a CbnSurfaceTexture
 * registered under the given id holding its frames. Each frame, upload polls input and copies the
 * browser surface into the texture, then draw or drawWithItems blits a CSS-pixel region of it into
 * the GUI. upload and draw do nothing unless the view is VISIBLE. hideWarm and show move the
 * browser between VISIBLE and HIDDEN_WARM, and close releases interaction, input, browser and
 * texture in that order.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AnimatedMedia;
import com.melmetor.browser.AsyncBrowser;
import com.melmetor.browser.BrowserInput;
import com.melmetor.browser.NativeViewports;
import com.melmetor.browser.TextureSlots;
import com.melmetor.browser.ViewportMapping;
import com.melmetor.core.BindingPatch;
import com.melmetor.core.InputRouting;
import com.melmetor.core.NativeCallbacks;
import com.melmetor.core.ViewLifetime;
import com.melmetor.core.ViewSize;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class CbnOverlay implements AutoCloseable
{
  private final Identifier id;
  private final ViewSize size;
  private final AsyncBrowser browser;
  private final CbnSurfaceTexture texture;
  private BrowserInput input;
  private CbnOverlayInteraction interaction;

  /**
   * Created on the first call and reused afterwards. hideWarm and close act on it only once it
   * exists.
   */
  public CbnOverlayInteraction interaction()
  {
    if (interaction == null) {
      interaction = new CbnOverlayInteraction(this);
    }
    return interaction;
  }

  public boolean failed()
  {
    return browser.failure() != null;
  }

  public Throwable failure()
  {
    return browser.failure();
  }

  public CompletableFuture<Void> stopped()
  {
    return browser.stopped();
  }

  public NativeCallbacks callbacks()
  {
    return browser.callbacks();
  }

  public boolean bindings(BindingPatch patch)
  {
    return browser.bindings(patch);
  }

  public CompletableFuture<String> evaluate(String script)
  {
    return browser.evaluate(script);
  }

  public String pollCommands()
  {
    return browser.pollCommands();
  }

  /** Attaches the single input controller this overlay allows. */
  public BrowserInput inputController(Consumer<InputRouting.Control> releaseGame)
  {
    if (input != null) {
      throw new IllegalStateException("Overlay input already attached");
    }
    return input = browser.inputController(releaseGame);
  }

  public CbnOverlay(Path directory, Identifier id, int cssWidth, int cssHeight, String html)
  {
    this.id = id;
    // Surface pixels are twice the CSS size at scale 2, e.g. 400x300 CSS gives an 800x600 surface.
    size = new ViewSize(cssWidth * 2, cssHeight * 2);
    browser = new AsyncBrowser(
        directory,
        size,
        2d,
        html,
        true
    );
    texture = new CbnSurfaceTexture(
        id,
        "CBN HUD"
    );
  }

  public boolean acceptsState()
  {
    return browser.acceptsState();
  }

  public TextureSlots textures()
  {
    return browser.textures();
  }

  public NativeViewports nativeViewports()
  {
    return browser.nativeViewports();
  }

  public AsyncBrowser.SurfaceFrame nativeSurfaceFrame()
  {
    return texture.frame();
  }

  public boolean ready()
  {
    return texture.ready();
  }

  public ViewLifetime lifetime()
  {
    return browser.lifetime();
  }

  public long frameRevision()
  {
    return browser.frameRevision();
  }

  public void hideWarm()
  {
    if (interaction != null) {
      interaction.deactivate();
    }
    // Only a VISIBLE view is hidden, and the 30-second duration is passed to the browser with the
    // request.
    if (browser.lifetime() == ViewLifetime.VISIBLE) {
      browser.hideWarm(Duration.ofSeconds(30));
    }
  }

  public void show()
  {
    // Only a HIDDEN_WARM view is shown again; views in any other lifetime are left alone.
    if (browser.lifetime() == ViewLifetime.HIDDEN_WARM) {
      browser.show();
    }
  }

  public void state(String json)
  {
    browser.state(json);
  }

  public void media(Map<String, AnimatedMedia.Request> sources)
  {
    browser.media(sources);
  }

  public void upload()
  {
    if (browser.lifetime() != ViewLifetime.VISIBLE) {
      return;
    }

    // Input is polled before the failure check, with focus taken from whether the game window is
    // active.
    if (input != null) {
      input.applicationFocused(Minecraft.getInstance().isWindowActive());
      input.poll();
    }

    // A browser failure is thrown here, before the texture is updated.
    if (browser.failure() != null) {
      throw new IllegalStateException("HTML overlay failed", browser.failure());
    }

    texture.update(browser);
  }

  public void draw(GuiGraphicsExtractor g, int x, int y, int cssX, int cssY, int width, int height)
  {
    if (browser.lifetime() != ViewLifetime.VISIBLE || !texture.ready()) {
      return;
    }

    // Source offset and region size are doubled into surface pixels while the on-screen size stays
    // width x height. For example, cssX 10 and width 100 read surface x 20 to 220 into 100 GUI
    // units. The texture size is the full surface.
    g.blit(
        RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
        id,
        x,
        y,
        cssX * 2,
        cssY * 2,
        width,
        height,
        width * 2,
        height * 2,
        size.width(),
        size.height()
    );
  }

  public void drawWithItems(
      GuiGraphicsExtractor g,
      int x,
      int y,
      int cssX,
      int cssY,
      int width,
      int height,
      CbnItemViewports items
  )
  {
    // The item viewports must come from this browser's native viewports.
    items.requireSource(browser.nativeViewports());
    AsyncBrowser.SurfaceFrame frame = browser.lifetime() == ViewLifetime.VISIBLE && texture.ready()
        ? texture.frame()
        : null;
    // With no usable frame, items are still drawn, with a null frame and a null mapping.
    if (frame == null) {
      items.draw(g, null, (ViewportMapping) null);
      return;
    }

    // Maps the CSS region to a same-sized screen rectangle at x,y. A crop outside the uploaded
    // frame is rejected before anything is drawn.
    ViewportMapping mapping = new ViewportMapping(
        cssX, cssY, width, height,
        x, y, width, height
    );
    if (!mapping.within(frame)) {
      throw new IllegalArgumentException("Overlay crop outside uploaded surface");
    }

    // The page is blitted first, and the items are drawn over the same area afterwards.
    draw(g, x, y, cssX, cssY, width, height);
    items.draw(g, frame, mapping);
  }

  @Override
  public void close()
  {
    // Interaction and input are closed before the browser they use, and the texture is closed
    // last.
    if (interaction != null) {
      interaction.close();
    }
    if (input != null) {
      input.close();
    }
    browser.close();
    texture.close();
  }
}
