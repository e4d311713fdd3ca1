/*
 * Registers a handler for the "ui.sound" capability on the native callback channel and runs a
 * named cue action when a payload matches one of its aliases. A payload is ignored after close,
 * while the active supplier returns false, when it matches no alias, or when it arrives within 100
 * ms of the last cue that played. close unregisters the capability.
 */
package com.melmetor.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Plays named UI sound cues requested through the native callback channel. */
public final class SoundCues implements AutoCloseable {
  public static final String CAPABILITY = "ui.sound";
  private final NativeCallbacks callbacks;
  private final Map<String, Runnable> cues;
  private final BooleanSupplier active;
  private final LongSupplier clock;
  private long last;
  private boolean played;
  private boolean closed;
  private long submitted;

  public SoundCues(NativeCallbacks callbacks, Map<String, Runnable> cues, BooleanSupplier active) {
    this(callbacks, cues, active, System::nanoTime);
  }

  SoundCues(NativeCallbacks callbacks, Map<String, Runnable> cues, BooleanSupplier active, LongSupplier clock) {
    this.callbacks = Objects.requireNonNull(callbacks);
    this.active = Objects.requireNonNull(active);
    this.clock = Objects.requireNonNull(clock);
    if (cues.isEmpty() || cues.size() > 32) throw new IllegalArgumentException("Use 1–32 sound aliases");
    HashMap<String, Runnable> copy = new HashMap<>();
    cues.forEach((name, action) -> {
      if (name == null || !name.matches("[a-z][a-z0-9_.-]{0,47}")) throw new IllegalArgumentException("Invalid sound alias");
      // Keys are stored wrapped in double quotes, so a payload matches only when it is exactly the
      // alias written as a JSON string, with no surrounding whitespace.
      copy.put('"' + name + '"', Objects.requireNonNull(action));
    });
    this.cues = Map.copyOf(copy);
    // Registration fails if the callbacks already report this capability.
    if (callbacks.capabilities().stream().anyMatch(c -> c.name().equals(CAPABILITY))) throw new IllegalStateException("ui.sound already registered");
    callbacks.register(CAPABILITY, this::receive);
  }

  private void receive(String json) {
    if (closed || !active.getAsBoolean()) return;
    Runnable action = cues.get(json);
    if (action == null) return;
    long now = clock.getAsLong();
    // At most one cue per 100 ms.
    if (played && now - last < 100_000_000L) return;
    // The played flag lets the first cue through whatever the clock reads.
    played = true;
    last = now;
    action.run();
    // Counts only cues that actually ran.
    submitted++;
  }

  public long submitted() { return submitted; }
  @Override public void close() {
    if (closed) return;
    closed = true;
    callbacks.unregister(CAPABILITY);
  }
}
