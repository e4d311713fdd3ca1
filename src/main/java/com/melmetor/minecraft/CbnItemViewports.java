/*
 * Keeps named item viewports, each holding a copied ItemStack and a registered viewport slot, and
 * draws them into viewports that a browser frame advertises. draw matches placements by name,
 * projects each one, and centres a square item box of at most 512 units in it. For rounded
 * placements it builds a mask mesh and caches it per item. Each item is then drawn through
 * CbnItemOpacity with the placement's opacity. Every call except construction must come from the
 * creating thread.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.browser.NativeViewports;
import com.melmetor.browser.ViewportMapping;
import com.melmetor.core.RoundedItemMesh;
import com.melmetor.core.SurfaceLayout;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/** Renders advertised real ItemStack viewports. */
public final class CbnItemViewports implements AutoCloseable {
    private final Thread owner = Thread.currentThread();
    private final NativeViewports viewports;
    /**
     * Keyed by name; registering an existing name replaces the entry, and the replaced Item's set
     * then throws.
     */
    private final Map<String, Item> items = new LinkedHashMap<>();
    private boolean enabled = true;
    private boolean closed;
    private int lastDrawn;

    public CbnItemViewports(NativeViewports viewports) {
        this.viewports = Objects.requireNonNull(viewports);
    }

    /** One registered item viewport and the stack it shows. */
    public final class Item implements AutoCloseable {
        private final String name;
        private final NativeViewports.Slot slot;
        private ItemStack stack;
        private RoundedItemMesh.Shape maskShape;
        private RoundedItemMesh maskMesh;

        private Item(String name, NativeViewports.Slot slot,
                     ItemStack stack) {
            this.name = name;
            this.slot = slot;
            // The stack is copied so later changes by the caller do not alter what is drawn.
            this.stack = stack.copy();
        }

        public void set(ItemStack stack) {
            check();
            // Rejects updates once this item was closed or replaced under its name.
            if (items.get(name) != this) throw new IllegalStateException("Item viewport released");
            this.stack = Objects.requireNonNull(stack).copy();
        }

        public void visible(boolean value) {
            check();
            slot.visible(value);
        }

        @Override public void close() {
            check();
            slot.close();
            // Removes the entry only if it still maps to this item, so closing a replaced item
            // leaves the newer one registered.
            items.remove(name, this);
            stack = ItemStack.EMPTY;
            maskShape = null;
            maskMesh = null;
        }
    }

    public Item register(String name, ItemStack stack) {
        check();
        if (closed) throw new IllegalStateException("Item viewports closed");
        Objects.requireNonNull(stack);
        Item item = new Item(name, viewports.register(name), stack);
        items.put(name, item);
        return item;
    }

    public void enabled(boolean value) { check(); enabled = value; }
    public int lastDrawn() { check(); return lastDrawn; }

    void requireSource(NativeViewports source) {
        check();
        if (source != viewports) {
            throw new IllegalArgumentException("Item plane belongs to another browser");
        }
    }

    public void draw(GuiGraphicsExtractor graphics, AsyncBrowser.SurfaceFrame frame,
                     SurfaceLayout output) {
        // A null frame passes a null mapping; the other overload returns before its null check.
        draw(graphics, frame, frame == null ? null : ViewportMapping.full(frame, output));
    }

    public void draw(GuiGraphicsExtractor graphics, AsyncBrowser.SurfaceFrame frame,
                     ViewportMapping mapping) {
        check();
        lastDrawn = 0;
        if (closed || !enabled || frame == null) return;
        Objects.requireNonNull(mapping);
        // The mapping's crop must lie within the frame's surface, otherwise the call fails instead
        // of drawing.
        if (!mapping.within(frame)) throw new IllegalArgumentException("Viewport crop outside uploaded surface");
        for (NativeViewports.Placement region : frame.viewports()) {
            Item item = items.get(region.name());
            if (item == null || item.stack.isEmpty() || !item.slot.accepts(region)) continue;
            ViewportMapping.Projected projected = mapping.project(region);
            if (projected == null) continue;
			// Center a square item box, at most 512 units, inside the projected region.
			double edge = Math.min(512.0, Math.min(projected.width(), projected.height()));
			// Example: a projected region of 100 by 40 gives edge 40, x offset 30 and y offset 0;
			// boxes under 1 unit are skipped.
			if (edge < 1.0) continue;
			float x = (float) (projected.x() + (projected.width() - edge) / 2.0);
			float y = (float) (projected.y() + (projected.height() - edge) / 2.0);
            RoundedItemMesh mask = null;
            if (region.radius() > 0.0) {
                // A rounded mask is built only under uniform, unrotated scaling in both the
                // mapping and the current pose; otherwise the whole placement is skipped rather
                // than drawn unmasked.
                double scaleX = mapping.width() / mapping.sourceWidth();
                double scaleY = mapping.height() / mapping.sourceHeight();
                Matrix3x2fStack pose = graphics.pose();
                if (Math.abs(scaleX - scaleY) > 1.0e-6
                        || pose.m00() <= 0.0f || pose.m11() <= 0.0f
                        || Math.abs(pose.m00() - pose.m11()) > 1.0e-6
                        || Math.abs(pose.m01()) > 1.0e-6 || Math.abs(pose.m10()) > 1.0e-6) {
                    continue;
                }
                double guiPerPixel = pose.m00() * edge / 16.0
                        * Minecraft.getInstance().getWindow().getGuiScale();
                // Bounds the mask detail: the product must lie between 2 and 4096, or the
                // placement is skipped.
                if (guiPerPixel * 16.0 < 2.0 || guiPerPixel * 16.0 > 4096.0) continue;
                // Model space is the item's 16-unit square. For 100 by 40 with edge 40 this gives
                // 40 by 16, placed at (-12, 0). The radius is converted into the same units and
                // capped at half the shorter side.
                double modelWidth = projected.width() * 16.0 / edge;
                double modelHeight = projected.height() * 16.0 / edge;
                RoundedItemMesh.Shape shape = new RoundedItemMesh.Shape(
                        (16.0 - modelWidth) / 2.0, (16.0 - modelHeight) / 2.0,
                        modelWidth, modelHeight,
                        Math.min(region.radius() * scaleX * 16.0 / edge,
                                Math.min(modelWidth, modelHeight) / 2.0),
                        guiPerPixel);
                // The mesh is rebuilt only when the shape differs from the cached one.
                if (!shape.equals(item.maskShape)) {
                    item.maskMesh = RoundedItemMesh.build(shape);
                    item.maskShape = shape;
                }
                mask = item.maskMesh;
            }
            graphics.enableScissor(projected.clipLeft(), projected.clipTop(),
                    projected.clipRight(), projected.clipBottom());
            graphics.pose().pushMatrix();
            try {
                graphics.pose().translate(x, y);
				graphics.pose().scale((float) edge / 16.0f, (float) edge / 16.0f);
                if (CbnItemOpacity.item(graphics, item.stack, region.opacity(), mask)) lastDrawn++;
            } finally {
                graphics.pose().popMatrix();
                graphics.disableScissor();
            }
        }
    }

    private void check() {
        if (Thread.currentThread() != owner) throw new IllegalStateException("Native items belong to the creating game thread");
    }

    @Override public void close() {
        check();
        if (closed) return;
        // Iterates over a copy because each Item.close removes itself from the map.
        for (Item item : List.copyOf(items.values())) item.close();
        closed = true;
    }
}
