/*
 * Builds a GameTime snapshot from the client's current level on each update and hands it to a
 * GameTimePublisher, which publishes through the browser's bindings method. An epoch counter rises
 * whenever the level instance changes, so consumers can tell one world session from the next. All
 * numeric fields are clamped to fixed ranges before publishing.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.core.GameTime;
import com.melmetor.core.GameTimePublisher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.TickRateManager;

/** Publishes clamped world time and tick-rate state to a browser. */
public final class CbnGameTime implements AutoCloseable {

    private final GameTimePublisher times = new GameTimePublisher();
    private Object world;
    private long epoch;

    public boolean update(
            final AsyncBrowser browser, final boolean reducedMotion) {
        return times.update(
                () -> {
                    final Minecraft client = Minecraft.getInstance();
                    final ClientLevel level = client.level;
                    // This is a reference comparison, so joining, leaving or switching worlds each
                    // bump the epoch, including changes to and from null.
                    if (world != level) {
                        world = level;
                        epoch++;
                    }
                    // With no level, it publishes zero ticks, a zero partial tick and a rate of 20
                    // under the current epoch.
                    if (level == null) return new GameTime(
                            epoch, 0L, 0.0D, 20.0D, false, true, reducedMotion);
                    final TickRateManager rate = level.tickRateManager();
                    final boolean paused = client.isPaused() || rate.isFrozen();
                    double partialTick =
                            paused
                                    ? 0.0D
                                    : client.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                    // NaN or infinite values become 0. Others are kept in [0, 1), using nextDown
                    // so a partial tick never reads as a full 1.
                    partialTick = Double.isFinite(partialTick)
                            ? Math.max(0.0D, Math.min(Math.nextDown(1.0D), partialTick))
                            : 0.0D;
                    double tickRate = rate.tickrate();
                    // Non-finite rates fall back to 20, and others are clamped to 1..10000, so a
                    // rate of 0.5 publishes as 1.
                    tickRate = Double.isFinite(tickRate)
                            ? Math.max(1.0D, Math.min(10000.0D, tickRate))
                            : 20.0D;
                    // Negative game times publish as 0, and values above one trillion ticks are
                    // capped.
                    final long ticks =
                            Math.max(0L, Math.min(1_000_000_000_000L, level.getGameTime()));
                    return new GameTime(
                            epoch,
                            ticks,
                            partialTick,
                            tickRate,
                            true,
                            paused,
                            reducedMotion);
                },
                browser::bindings);
    }

    @Override
    public void close() {
        times.close();
        // Dropping the level reference means the next update after close sees a change and bumps
        // the epoch.
        world = null;
    }
}
