/*
 * Checks SurfaceLayout sizing for fitted and fullscreen surfaces, and GpuResourceBudget limits on
 * target count, bytes and edge length.
 */
package com.melmetor.core;

import static com.melmetor.core.BindingPatchTest.ownerOnly;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LayoutTest {
    @Test
    void fittedSurfaceIsCentredAndNeverRasterisedBelowItsBase() {
        var small = SurfaceLayout.fit(4000, 3000, 0.5);
        // At scale 0.5 the surface keeps its 1240x830 raster but is shown at 620x415, centred at
        // (4000 − 620) / 2 = 1690 and (3000 − 415) / 2 = 1292 rounded down.
        assertEquals(new SurfaceLayout(new ViewSize(1240, 830), 1, 1690, 1292, 620, 415), small);
        // 1000 × 2 = 2000 lies 310 past the 1690 edge, which is half of the 620 shown width, so it
        // maps to 620 of 1240.
        assertEquals(620, small.cssX((1690 + 310) / 2.0, 2));
        assertEquals(0, small.pointerY(1292 / 2.0, 2));
        assertEquals(small, SurfaceLayout.fit(4000, 3000, 0.5));
        assertEquals(SurfaceLayout.fit(4000, 3000, 1), SurfaceLayout.fit(4000, 3000, Double.NaN));
        var large = SurfaceLayout.fit(7680, 4320, 8);
        // 8,388,608 is 4096 × 2048, the same size the fullscreen surface is capped at.
        assertTrue(large.deviceScale() < 2.86 && large.size().width() * large.size().height() <= 8_388_608);
        assertEquals(large.displayWidth(), large.size().width());
    }

    @Test
    void fullscreenSurfacesStayWithinTheViewBudget() {
        var full = SurfaceLayout.fullscreen(8000, 4000);
        assertEquals(new SurfaceLayout(new ViewSize(4096, 2048), 1, 0, 0, 8000, 4000), full);
        // 4000 is half of 8000, so it maps to half of the 4096 raster.
        assertEquals(2048, full.viewportCssX(4000, 1));
        var ui = SurfaceLayout.fullscreenInterface(2480, 1660);
        assertEquals(2, ui.deviceScale());
        assertEquals(620, ui.viewportCssX(620, 2));
        assertEquals(1, SurfaceLayout.fullscreenInterface(800, 600).deviceScale());
    }

    @Test
    void gpuBudgetLimitsTargetsBytesAndEdges() {
        var budget = new GpuResourceBudget(1024, 2, 16);
        // 16 × 16 at 4 bytes each is 1024, the whole byte budget, so the next reserve fails.
        // Later, two 1x1 leases take 8 bytes and reach the count of 2.
        var lease = budget.reserve(16, 16);
        assertThrows(IllegalStateException.class, () -> budget.reserve(1, 1));
        lease.close();
        lease.close();
        assertEquals(0, budget.bytes());
        budget.reserve(1, 1);
        budget.reserve(1, 1);
        assertThrows(IllegalStateException.class, () -> budget.reserve(1, 1));
        assertEquals(8, budget.bytes());
        assertThrows(IllegalArgumentException.class, () -> budget.reserve(17, 1));
        // More than 64 targets is refused when the budget is built.
        assertThrows(IllegalArgumentException.class, () -> new GpuResourceBudget(1024, 65, 16));
        ownerOnly(() -> budget.reserve(1, 1));
    }
}
