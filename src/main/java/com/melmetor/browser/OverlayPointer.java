package com.melmetor.browser;

import com.melmetor.core.InputViewport;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps GUI-scaled pointer events onto an overlay page through the regions it is drawn in (one GUI
 * unit is one CSS pixel). A press keeps its region until the last button is released, so a drag
 * stays in one space; a point outside the region it maps through goes to the page with
 * inside=false. Game thread only, like BrowserInput.
 */
public final class OverlayPointer {
    /** Where a point outside every region lands: far off the page, as BrowserInput's releases do. */
    private static final int OUTSIDE = -10_000;

    private final BrowserInput input;
    private final Set<Integer> held = new HashSet<>();
    private List<InputViewport> regions = List.of();
    private InputViewport pressed;

    public OverlayPointer(BrowserInput input) {
        this.input = input;
    }

    public void regions(List<InputViewport> regions) {
        this.regions = List.copyOf(regions);
    }

    /** Forgets held buttons and the press-time region, as when a session stops. */
    public void reset() {
        held.clear();
        pressed = null;
    }

    public void down(int button, double x, double y) {
        if (held.isEmpty()) {
            pressed = under(x, y);
        }
        held.add(button);
        InputViewport region = region(x, y);
        input.mouseDown(button, cssX(region, x), cssY(region, y), contains(region, x, y));
    }

    public void up(int button, double x, double y) {
        InputViewport region = region(x, y);
        input.mouseUp(button, cssX(region, x), cssY(region, y));
        held.remove(button);
        if (held.isEmpty()) {
            pressed = null;
        }
    }

    public void move(double x, double y) {
        InputViewport region = region(x, y);
        input.mouseMove(cssX(region, x), cssY(region, y), contains(region, x, y));
    }

    /** Moves to the point first, so the page scrolls what lies under it. */
    public void scroll(double x, double y, int dx, int dy) {
        move(x, y);
        input.scroll(dx, dy, contains(region(x, y), x, y));
    }

    /** The press-time region while a button is held, else the region under the point. */
    private InputViewport region(double x, double y) {
        return pressed != null ? pressed : under(x, y);
    }

    /** The last listed (topmost drawn) region holding the point; null outside all. */
    private InputViewport under(double x, double y) {
        InputViewport found = null;
        for (InputViewport region : regions) {
            if (contains(region, x, y)) {
                found = region;
            }
        }
        return found;
    }

    private static boolean contains(InputViewport region, double x, double y) {
        return region != null && x >= region.x() && y >= region.y()
                && x < region.x() + region.width() && y < region.y() + region.height();
    }

    private static int cssX(InputViewport region, double x) {
        return region == null ? OUTSIDE : (int) Math.floor(region.cssX() + x - region.x());
    }

    private static int cssY(InputViewport region, double y) {
        return region == null ? OUTSIDE : (int) Math.floor(region.cssY() + y - region.y());
    }
}
