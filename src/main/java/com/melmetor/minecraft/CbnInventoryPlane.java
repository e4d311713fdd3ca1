/*
 * Draws the live item stacks of an InventoryMenu into browser-advertised viewports that a viewport
 * slot registered as "inventory" accepts. For each accepted placement, draw projects it onto the
 * output, scales the 176 by 166 inventory layout to fill it, and renders every active non-empty
 * slot's item at reduced size. drawn counts the items rendered in the last call. Use is tied to
 * the creating thread, and close releases the registration.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.browser.NativeViewports;
import com.melmetor.browser.ViewportMapping;
import com.melmetor.core.SurfaceLayout;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;

/** Draws the real InventoryMenu stacks in one advertised viewport. */
public final class CbnInventoryPlane implements AutoCloseable {
    private final NativeViewports.Slot grant;
    private final InventoryMenu menu;
    private final Thread owner = Thread.currentThread();
    private boolean closed;
    /**
     * Reset at the start of each draw, so it reflects only the latest frame.
     */
    private int drawn;

    public CbnInventoryPlane(NativeViewports viewports, InventoryMenu menu) {
        this.menu = menu;
        grant = viewports.register("inventory");
    }

    public int drawn() { return drawn; }

    public void draw(GuiGraphicsExtractor g, AsyncBrowser.SurfaceFrame frame, SurfaceLayout output) {
        check();
        drawn = 0;
        if (closed || frame == null) return;
        ViewportMapping mapping = ViewportMapping.full(frame, output);
        for (NativeViewports.Placement placement : frame.viewports()) {
            // Only fully opaque, square-cornered placements are drawn; others are skipped rather
            // than approximated.
            if (!grant.accepts(placement) || placement.opacity() != 1.0 || placement.radius() != 0.0) continue;
            ViewportMapping.Projected region = mapping.project(placement);
            if (region == null) continue;
            // Scale comes from width, and height must agree within 0.01: a 352 by 332 region gives
            // 2.0 for both, while 352 by 300 is skipped. Scales above 8 are also skipped.
            double scale = region.width() / 176.0;
            if (scale <= 0.0 || scale > 8.0 || Math.abs(region.height() / 166.0 - scale) > 0.01) continue;
            // The scissor clips to the projected clip rectangle; the finally block pops the matrix
            // and disables the scissor even if an item render throws.
            g.enableScissor(region.clipLeft(), region.clipTop(), region.clipRight(), region.clipBottom());
            g.pose().pushMatrix();
            try {
                g.pose().translate((float) region.x(), (float) region.y());
                g.pose().scale((float) scale, (float) scale);
                for (Slot slot : menu.slots) if (slot.isActive() && !slot.getItem().isEmpty()) {
                    g.pose().pushMatrix();
                    try {
                        // Draw each stack at 14/16 size inside its slot.
                        g.pose().translate(slot.x + 2, slot.y + 2);
                        // 0.875 is 14/16, and the +2 offsets above centre the 14-unit item in the
                        // 18-unit slot.
                        g.pose().scale(0.875f, 0.875f);
                        g.item(slot.getItem(), 0, 0);
                        drawn++;
                    } finally { g.pose().popMatrix(); }
                }
            } finally { g.pose().popMatrix(); g.disableScissor(); }
        }
    }

    private void check() { if (Thread.currentThread() != owner) throw new IllegalStateException("Inventory plane belongs to game thread"); }
    @Override public void close() { check(); if (closed) return; closed = true; grant.close(); }
}
