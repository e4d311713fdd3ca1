/*
 * Shares one AnimatedMedia stream among all callers whose requests match after normalization,
 * counting holders through Lease objects. acquire builds the key, reuses or creates the Entry and
 * registers a new lease. Closing the last lease of an entry removes the entry from the map and
 * closes its stream. Every change to the map, a lease set or a lease's visibility happens under
 * the SharedAnimatedMedia class lock, and after each change the stream's visibility is recomputed
 * from the leases that remain.
 */
package com.melmetor.browser;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class SharedAnimatedMedia {
  private static final Map<AnimatedMedia.Request, Entry> ENTRIES = new HashMap<>();

  private static final class Entry {
    final AnimatedMedia stream;
    final Set<Lease> leases = new HashSet<>();

    Entry(AnimatedMedia.Request request) { stream = new AnimatedMedia(request); }

    /**
     * Shows the stream while any of its leases is visible, and hides it only when every lease is
     * hidden.
     */
    void visibility() {
      stream.visible(leases.stream().anyMatch(lease -> lease.visible));
    }
  }

  private static Path normalized(Path path) {
    return path.toAbsolutePath().normalize();
  }

  static synchronized Lease acquire(AnimatedMedia.Request request) {
    // Paths become absolute and normalized, and AUTO becomes WEBM_VP9_ALPHA, so requests that name
    // the same files by different relative paths, or that use AUTO versus an explicit
    // WEBM_VP9_ALPHA, share one entry.
    var shared = new AnimatedMedia.Request(normalized(request.source()), normalized(request.ffmpeg()),
        normalized(request.cache()), request.format() == AnimatedMedia.Format.AUTO
            ? AnimatedMedia.Format.WEBM_VP9_ALPHA : request.format());
    var entry = ENTRIES.computeIfAbsent(shared, Entry::new);
    var lease = new Lease(shared, entry);
    entry.leases.add(lease);
    entry.visibility();
    return lease;
  }

  static synchronized int activeDecoders() { return ENTRIES.size(); }

  static final class Lease implements AutoCloseable {
    private final AnimatedMedia.Request key;
    private final Entry entry;
    /**
     * Each lease hands its own cursor to the shared stream's present, so holders of one stream do
     * not share a cursor.
     */
    private final AnimatedMedia.Cursor cursor = new AnimatedMedia.Cursor();
    /**
     * Starts true, so acquiring a lease makes its stream visible.
     */
    private volatile boolean visible = true;
    private volatile boolean closed;

    private Lease(AnimatedMedia.Request key, Entry entry) {
      this.key = key;
      this.entry = entry;
    }

    String status() { return entry.stream.status(); }

    void visible(boolean value) {
      synchronized (SharedAnimatedMedia.class) {
        if (closed || visible == value) return;
        visible = value;
        entry.visibility();
      }
    }

    boolean present(BrowserView view, String slot) {
      return !closed && entry.stream.present(view, slot, cursor, visible);
    }

    @Override
    public void close() {
      synchronized (SharedAnimatedMedia.class) {
        if (closed) return;
        closed = true;
        entry.leases.remove(this);
        if (entry.leases.isEmpty()) {
          ENTRIES.remove(key);
          entry.stream.close();
        } else {
          entry.visibility();
        }
      }
    }
  }
}
