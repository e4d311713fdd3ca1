/*
 * While a draw runs inside extract, wrap pairs each GuiEntityRenderState with the renderer that
 * extract stored for the current thread. Outside extract, wrap returns states unchanged. The
 * renderer is held per thread, and extract refuses to nest.
 */
package com.melmetor.minecraft;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.pip.GuiEntityRenderer;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public final class CbnModelPip
{
  /**
   * Holds the renderer of the extract call running on this thread, or null when none is running.
   * wrap reads it.
   */
  private static final ThreadLocal<GuiEntityRenderer> EXTRACTING = new ThreadLocal<>();

  private CbnModelPip()
  {
  }

  static void extract(GuiEntityRenderer renderer, Runnable draw)
  {
    // A nested call would overwrite the outer renderer, and its finally would clear the slot
    // before the outer draw ends, so nesting throws instead.
    if (EXTRACTING.get() != null) {
      throw new IllegalStateException("Nested CBN model extraction");
    }

    EXTRACTING.set(renderer);
    try {
      draw.run();
    } finally {
      // remove() runs in finally, so the slot is cleared even when draw throws. Later wrap calls
      // on this thread then pass states through.
      EXTRACTING.remove();
    }
  }

  public static PictureInPictureRenderState wrap(PictureInPictureRenderState state)
  {
    GuiEntityRenderer renderer = EXTRACTING.get();
    // Only entity states are wrapped. Any other state, and any state seen outside extract, is
    // returned as given.
    return renderer != null && state instanceof GuiEntityRenderState entity
        ? new State(entity, renderer)
        : state;
  }

  /**
   * Every geometry query is forwarded to the wrapped entity state, so it lays out exactly like
   * that state while also carrying the renderer.
   */
  public record State(GuiEntityRenderState entity, GuiEntityRenderer renderer) implements PictureInPictureRenderState
  {
    @Override
    public int x0()
    {
      return entity.x0();
    }

    @Override
    public int x1()
    {
      return entity.x1();
    }

    @Override
    public int y0()
    {
      return entity.y0();
    }

    @Override
    public int y1()
    {
      return entity.y1();
    }

    @Override
    public float scale()
    {
      return entity.scale();
    }

    @Override
    public ScreenRectangle scissorArea()
    {
      return entity.scissorArea();
    }

    @Override
    public ScreenRectangle bounds()
    {
      return entity.bounds();
    }
  }
}
