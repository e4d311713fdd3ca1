/*
 * Presents a GL texture name taken from a GpuFrontLease as a Minecraft texture that lasts for one
 * GUI frame on the render thread. The constructor wraps the lease in a borrowed texture and view.
 * registerForThisGuiFrame adds the texture to the texture manager and to a static one-slot queue.
 * afterGuiDraw empties that queue, releases the registration, expires the storage and runs the
 * afterDraw callback. Static counters shared by all instances feed presentationStats, and a
 * close() made while queued is deferred until afterGuiDraw.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.GpuFrontLease;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.opengl.FrameBufferCache;
import com.mojang.blaze3d.opengl.GlTexture;
import com.mojang.blaze3d.opengl.GlTextureView;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.ArrayList;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

public final class CbnGpuFrontTexture extends AbstractTexture {
  /**
   * Holds at most one front. registerForThisGuiFrame rejects a second one while this list is
   * non-empty, and afterGuiDraw clears it.
   */
  private static final ArrayList<CbnGpuFrontTexture> IN_FRAME = new ArrayList<>(1);
  private static long registeredFrames;
  private static long returnedFrames;
  private static long revokedAliases;
  private static long revokedBindings;

  public record PresentationStats(
      long registered,
      long returned,
      int pending,
      long revokedAliases,
      long revokedBindings) {}

  public static PresentationStats presentationStats() {
    if (!RenderSystem.isOnRenderThread()) {
      throw new IllegalStateException("CBN presentation stats belong to render thread");
    }
    return new PresentationStats(
        registeredFrames,
        returnedFrames,
        IN_FRAME.size(),
        revokedAliases,
        revokedBindings);
  }

  /**
   * Captured at construction. check() requires each later call to come from this same thread,
   * which must also be the render thread.
   */
  private final Thread owner = Thread.currentThread();
  private final Identifier id;
  private final Runnable afterDraw;
  /**
   * Set once by expireStorage. After that, registration is refused and the storage fields are
   * null.
   */
  private boolean expired;
  /**
   * True while the id is registered with the texture manager on behalf of this front.
   */
  private boolean registered;
  /**
   * True from registration until afterGuiDraw takes the front out of IN_FRAME.
   */
  private boolean queued;

  /**
   * close() only sets a flag and does not call the superclass close, so the leased GL name is
   * never deleted here.
   */
  private static final class BorrowedTexture extends GlTexture {
    private boolean expired;
    private int borrowedViews;

    BorrowedTexture(GpuFrontLease lease, String label) {
      super(4, label, GpuFormat.RGBA8_UNORM, lease.width(),
          lease.height(), 1, 1, lease.glName(), null);
    }

    @Override
    public void close() {
      expired = true;
    }

    @Override
    public boolean isClosed() {
      return expired;
    }

    @Override
    public int glId() {
      if (expired) {
        throw new IllegalStateException("Borrowed CBN texture expired");
      }
      return super.glId();
    }

    public void addViews() {
      if (expired) {
        throw new IllegalStateException("Borrowed CBN texture expired");
      }
      borrowedViews++;
    }

    @Override
    public void removeViews() {
      // Each view close() calls removeViews once. Dropping below zero means closes and adds are
      // unbalanced.
      if (borrowedViews < 1) {
        throw new IllegalStateException("Borrowed CBN view underflow");
      }
      borrowedViews--;
    }

    /**
     * Rejected so that no framebuffer ever attaches to the leased texture.
     */
    public void addAssociatedFbo(FrameBufferCache.CacheKey key) {
      throw new UnsupportedOperationException("CBN native front is binding-only");
    }

    public void removeAssociatedFbo(FrameBufferCache.CacheKey key) {
      throw new UnsupportedOperationException("CBN native front has no framebuffer ownership");
    }
  }

  private static final class BorrowedView extends GlTextureView {
    private boolean expired;
    private final CbnGpuFrontTexture alias;

    BorrowedView(BorrowedTexture texture, CbnGpuFrontTexture alias) {
      super(texture, 0, 1, null);
      this.alias = alias;
    }

    @Override
    public GlTexture texture() {
      if (expired) {
        throw new IllegalStateException("Borrowed CBN view expired");
      }
      // Counts a use of the view after its alias was closed but while the frame is still queued,
      // which is the deferred window close() allows.
      if (alias != null && alias.queued && !alias.registered) {
        revokedBindings++;
      }
      return super.texture();
    }

    public boolean isClosed() {
      // The view counts as closed once either it or its underlying borrowed texture has expired.
      return expired || super.texture().isClosed();
    }

    @Override
    public void close() {
      if (!expired) {
        super.texture().removeViews();
        expired = true;
      }
    }

    public int glId() {
      if (isClosed()) {
        throw new IllegalStateException("Borrowed CBN view expired");
      }
      return texture().glId();
    }

    public void addAssociatedFbo(FrameBufferCache.CacheKey key) {
      throw new UnsupportedOperationException("CBN native view is binding-only");
    }

    public void removeAssociatedFbo(FrameBufferCache.CacheKey key) {
      throw new UnsupportedOperationException("CBN native view has no framebuffer ownership");
    }
  }

  CbnGpuFrontTexture(Identifier id, String label, GpuFrontLease lease, Runnable afterDraw) {
    this.id = id;
    this.afterDraw = Objects.requireNonNull(afterDraw);
    check();
    // The borrowed texture hands out a raw GL name, so any backend other than OpenGL is refused.
    if (!"OpenGL".equals(RenderSystem.getDevice().getDeviceInfo().backendName())) {
      throw new IllegalStateException("Native CBN front requires actual OpenGL device");
    }
    BorrowedTexture borrowed = new BorrowedTexture(lease, label);
    this.texture = borrowed;
    this.textureView = new BorrowedView(borrowed, this);
    this.sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
  }

  void registerForThisGuiFrame() {
    check();
    if (expired || registered) {
      throw new IllegalStateException("CBN front already registered/expired");
    }
    // One front per frame. For example, a second register before afterGuiDraw throws here.
    if (!IN_FRAME.isEmpty()) {
      throw new IllegalStateException("Only one native CBN GPU front per experimental GUI frame");
    }
    Minecraft.getInstance().getTextureManager().register(id, this);
    registered = true;
    queued = true;
    IN_FRAME.add(this);
    registeredFrames++;
  }

  static boolean availableForGuiFrame() {
    if (!RenderSystem.isOnRenderThread()) {
      throw new IllegalStateException("CBN GPU extraction belongs to render thread");
    }
    return IN_FRAME.isEmpty();
  }

  private void check() {
    if (Thread.currentThread() != owner || !RenderSystem.isOnRenderThread()) {
      throw new IllegalStateException("CBN GPU front belongs to render thread");
    }
  }

  @Override
  public void close() {
    check();
    // Deferred close. If called mid-frame with registered true, revokedAliases goes up by 1 and
    // registered becomes false. The storage stays alive for the pending draw until afterGuiDraw.
    if (queued) {
      if (registered) {
        revokedAliases++;
      }
      registered = false;
      return;
    }
    registered = false;
    expireStorage();
  }

  private void expireStorage() {
    if (expired) {
      return;
    }
    expired = true;
    // The view is closed first so that its removeViews call reaches the texture before the texture
    // is marked expired.
    if (textureView != null) {
      textureView.close();
    }
    if (texture != null) {
      texture.close();
    }
    textureView = null;
    texture = null;
    sampler = null;
  }

  public static void afterGuiDraw() {
    if (IN_FRAME.isEmpty()) {
      return;
    }
    CbnGpuFrontTexture front = IN_FRAME.getFirst();
    front.check();
    returnedFrames++;
    // The queue is cleared before afterDraw runs, so availableForGuiFrame already returns true
    // inside the callback.
    IN_FRAME.clear();
    front.queued = false;
    // Release is skipped when close() ran during the frame, because close() already cleared
    // registered.
    if (front.registered) {
      Minecraft.getInstance().getTextureManager().release(front.id);
    }
    front.expireStorage();
    front.afterDraw.run();
  }
}
