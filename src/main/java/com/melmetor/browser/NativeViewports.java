/*
 * Tracks up to eight named viewport slots a page may register and turns the renderer's geometry
 * reply into checked Placement records. register hands out a Slot stamped with a fresh generation.
 * capture sends the visible slots' name and generation pairs to the BrowserView, parses the
 * tab-separated lines it returns, and keeps only placements their slot still accepts. A slot
 * closed or re-registered in the meantime no longer matches, so its stale placements are dropped.
 * Slot state is guarded by this object's monitor, which capture releases while it queries the
 * view.
 */
package com.melmetor.browser;

import com.melmetor.core.NativeDisplay;
import com.melmetor.core.NativeOpacity;
import com.melmetor.core.PreviewOptions;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

public final class NativeViewports implements AutoCloseable {
    public static final int MAX_SLOTS = 8;

    public record Placement(String name, long generation, double x, double y, double width, double height,
                            double clipX, double clipY, double clipWidth, double clipHeight, double opacity,
                            double radius, NativeDisplay display) {
        /**
         * Opacity is passed through NativeOpacity.tint, and its result is discarded.
         */
        public Placement { NativeOpacity.tint(opacity);
            // The radius may be at most half the shorter side; a 100 by 40 rectangle allows up to
            // 20.
            if (!Double.isFinite(radius) || radius < 0 || radius > Math.min(width, height) / 2) throw new IllegalArgumentException("Invalid uniform radius");
            if (name == null || !name.matches("[a-z0-9_-]{1,64}") || generation < 1) throw new IllegalArgumentException("Invalid viewport identity");
            // Every coordinate must be finite and within ±16384.
            for (double value : new double[]{x,y,width,height,clipX,clipY,clipWidth,clipHeight})
                if (!Double.isFinite(value) || Math.abs(value) > 16_384) { throw new IllegalArgumentException("Invalid viewport bounds"); }
            // The clip must lie inside the rectangle, allowing 0.01 of slack. With x 10 and width
            // 100, clipX + clipWidth may reach 110.01.
            if (width <= 0 || height <= 0 || clipWidth <= 0 || clipHeight <= 0
                    || clipX < x - 0.01 || clipY < y - 0.01 || clipX + clipWidth > x + width + 0.01
                    || clipY + clipHeight > y + height + 0.01)
                throw new IllegalArgumentException("Invalid viewport clip");
        }
        /**
         * The shorter constructors default display to null, radius to 0 and opacity to 1.
         */
        public Placement(String name, long generation, double x, double y, double width, double height,
                         double clipX, double clipY, double clipWidth, double clipHeight, double opacity, double radius) {
            this(name, generation, x, y, width, height, clipX, clipY, clipWidth, clipHeight, opacity, radius, null);
        }
        public Placement(String name, long generation, double x, double y, double width, double height,
                         double clipX, double clipY, double clipWidth, double clipHeight, double opacity) {
            this(name, generation, x, y, width, height, clipX, clipY, clipWidth, clipHeight, opacity, 0);
        }
        public Placement(String name, long generation, double x, double y, double width, double height, double clipX, double clipY, double clipWidth, double clipHeight) {
            this(name, generation, x, y, width, height, clipX, clipY, clipWidth, clipHeight, 1);
        }
    }

    /**
     * Insertion order makes capture list slots in registration order.
     */
    private final Map<String, Slot> slots = new LinkedHashMap<>();
    private final BooleanSupplier registrationAllowed;
    /**
     * Incremented on every register and never reused, so a name registered again after close gets
     * a different generation.
     */
    private long generation;
    private boolean closed;

    public NativeViewports() { this(() -> true); }
    NativeViewports(BooleanSupplier registrationAllowed) {
        this.registrationAllowed = registrationAllowed;
    }

    /**
     * Refused after close or when the supplier disallows registration. Names follow the same
     * pattern Placement checks, and at most MAX_SLOTS may be live at once.
     */
    public synchronized Slot register(String name) {
        if (closed || !registrationAllowed.getAsBoolean()) throw new IllegalStateException("Register viewports on a visible view");
        if (name == null || !name.matches("[a-z0-9_-]{1,64}") || slots.containsKey(name) || slots.size() >= MAX_SLOTS)
            throw new IllegalArgumentException("Invalid, duplicate or excessive viewport");
        Slot slot = new Slot(name, ++generation);
        slots.put(name, slot); return slot;
    }

    public final class Slot implements AutoCloseable {
        private final String name; private final long generation; private boolean visible = true;
        private Slot(String name, long generation) { this.name = name; this.generation = generation; }
        /**
         * Throws once this slot is closed or its name has been taken by a newer slot.
         */
        public void visible(boolean value) { synchronized (NativeViewports.this) {
            if (closed || slots.get(name) != this) throw new IllegalStateException("Viewport released");
            visible = value;
        } }
        /**
         * Matches only while this exact slot is still mapped, visible and registration is allowed.
         * The placement must also carry the same name and generation.
         */
        public boolean accepts(Placement placement) { synchronized (NativeViewports.this) {
            return !closed && visible && registrationAllowed.getAsBoolean() && slots.get(name) == this
                    && name.equals(placement.name)
                    && generation == placement.generation;
        } }
        /**
         * The two-argument remove deletes the entry only if it is still this slot, so closing a
         * stale slot leaves its successor in place.
         */
        @Override public void close() { synchronized (NativeViewports.this) { slots.remove(name, this); } }
    }

    /**
     * Returns an empty list when closed, when nothing is registered or visible, when registration
     * is disallowed, or when the document is not ready.
     */
    List<Placement> capture(BrowserView view) {
        final String arguments;
        synchronized (this) {
            if (closed || slots.isEmpty() || !registrationAllowed.getAsBoolean()) return List.of();
            StringJoiner json = new StringJoiner(",", "[", "]");
            // Builds a JSON array of [name, generation] pairs; names are limited to [a-z0-9_-], so
            // no escaping is needed. For a visible "a" at generation 1 and a hidden "b", this
            // gives [["a",1]].
            slots.forEach((name, slot) -> { if (slot.visible) json.add("[\"" + name + "\"," + slot.generation + "]"); });
            arguments = json.toString();
            if (arguments.equals("[]")) return List.of();
        }
        // Skip geometry requests until the document is ready.
        if (!view.documentReady()) return List.of();
        // The view is queried outside the monitor; slots may change meanwhile and are checked
        // again below.
        final String wire = view.nativeViewportGeometry(arguments);
        if (wire.isEmpty()) return List.of();
        // Cap the geometry reply at 256 KiB.
        if (wire.length() > 256 * 1024) throw new IllegalStateException("Viewport geometry budget exceeded");
        ArrayList<Placement> result = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        // Each line has 26 tab-separated fields. The -1 limit keeps trailing empty fields, so the
        // count stays 26. Fields 0 to 11 are the placement, and 12 to 25 the display, which is
        // null when field 12 is empty.
        for (String line : wire.split("\n")) {
            String[] fields = line.split("\t", -1);
            // A wrong field count, more than MAX_SLOTS lines or a repeated name aborts the whole
            // capture.
            if (fields.length != 26 || result.size() >= MAX_SLOTS || !seen.add(fields[0]))
                throw new IllegalStateException("Invalid viewport geometry");
            NativeDisplay display;
            try {
                // Field 17 "3d" maps to MODEL_3D and other values to the upper-cased enum name.
                // Field 19 is URL-decoded.
                display = fields[12].isEmpty() ? null : new NativeDisplay(NativeDisplay.Kind.valueOf(fields[12].toUpperCase(Locale.ROOT)),
                        fields[13], Double.parseDouble(fields[14]), Double.parseDouble(fields[15]), fields[16].equals("1"),
                        fields[17].equals("3d") ? NativeDisplay.Render.MODEL_3D : NativeDisplay.Render.valueOf(fields[17].toUpperCase(Locale.ROOT)),
                        NativeDisplay.parseBlockState(fields[18]),
                        new PreviewOptions(URLDecoder.decode(fields[19], StandardCharsets.UTF_8), fields[20], fields[21], fields[22], fields[23], fields[24],
                                Double.parseDouble(fields[25])));
            } catch (IllegalArgumentException malformedRequest) {
                // One malformed renderer-supplied request must not prevent
                // unrelated registered viewports from using native presentation.
                continue;
            }
            // This parse sits outside the try above, so a bad number or invalid bounds here aborts
            // the whole capture instead of skipping the line.
            Placement placement = new Placement(
                fields[0], Long.parseLong(fields[1]), Double.parseDouble(fields[2]), Double.parseDouble(fields[3]),
                Double.parseDouble(fields[4]), Double.parseDouble(fields[5]), Double.parseDouble(fields[6]),
                Double.parseDouble(fields[7]), Double.parseDouble(fields[8]), Double.parseDouble(fields[9]),
                Double.parseDouble(fields[10]), Double.parseDouble(fields[11]), display);
            // Re-checked under the monitor, so a slot released during the view query drops its
            // placement.
            synchronized (this) {
                Slot slot = slots.get(placement.name); if (slot != null && slot.accepts(placement)) result.add(placement);
            }
        }
        // Returns an immutable copy.
        return List.copyOf(result);
    }

    /**
     * Clears all slots. Outstanding Slot objects then fail visible() and reject every placement.
     */
    @Override public synchronized void close() { closed = true; slots.clear(); }
}
