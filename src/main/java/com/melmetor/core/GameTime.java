/*
 * Validated render-frame clock snapshot that patch publishes under the cbn.gameTime namespace.
 */
package com.melmetor.core;

import java.util.Map;

/** Render-frame clock snapshot for the CBN public namespace. */
public record GameTime(long epoch, long tick, double partialTick, double tickRate,
                       boolean worldLoaded, boolean paused, boolean reducedMotion) {
    public GameTime {
        // partialTick is a finite fraction in [0, 1); tickRate is finite and lies in 1..10,000.
        if (epoch < 0 || epoch > 1_000_000_000L || tick < 0 || tick > 1_000_000_000_000L
            || !Double.isFinite(partialTick) || partialTick < 0 || partialTick >= 1
            || !Double.isFinite(tickRate) || tickRate < 1 || tickRate > 10_000) {
            throw new IllegalArgumentException("Invalid game time snapshot");
        }
        // With no world loaded, only tick 0, partialTick 0 and paused true are accepted.
        if (!worldLoaded && (tick != 0 || partialTick != 0 || !paused)) {
            throw new IllegalArgumentException("Unloaded world must have a paused zero clock");
        }
    }

    public BindingPatch patch() {
        return new BindingPatch(Map.of("cbn.gameTime", Map.of(
            "epoch", epoch, "tick", tick, "partialTick", partialTick,
            "tickRate", tickRate, "worldLoaded", worldLoaded,
            "paused", paused, "reducedMotion", reducedMotion)));
    }
}
