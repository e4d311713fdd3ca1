/*
 * Keeps a bounded set of named texture slots that producers fill with raw RGBA frames and that
 * present later pushes to a BrowserView. register reserves 4 bytes per texel against MAX_BYTES and
 * MAX_SLOTS and marks the slot list dirty. Slot.offer copies a frame into the slot's pending
 * array. present first sends the name-to-key list when it is dirty, then uploads every pending
 * frame through one reused direct buffer. All state is guarded by the TextureSlots monitor, which
 * the Slot methods also take.
 */
package com.melmetor.browser;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.BooleanSupplier;

/**
 * Bounded captured-RGBA upload slots.
 */
public final class TextureSlots implements AutoCloseable {
  public static final int MAX_SLOTS = 16, MAX_EDGE = 512, MAX_BYTES = 8 << 20;
  private final Map<String, Slot> slots = new LinkedHashMap<>();
  private final BooleanSupplier registrationAllowed;
  private long generation;
  private int reserved;
  private boolean closed, dirty, pendingWork;
  private ByteBuffer transfer;

  public TextureSlots() { this(() -> true); }
  TextureSlots(BooleanSupplier registrationAllowed) { this.registrationAllowed = registrationAllowed; }

  public synchronized Slot register(String name, int width, int height) {
    if (closed) throw new IllegalStateException("Texture slots closed");
    if (!registrationAllowed.getAsBoolean()) {
      throw new IllegalStateException("Register texture sources while the view is visible");
    }
    if (name == null || !name.matches("[a-z0-9_-]{1,64}")
        || width < 1 || height < 1 || width > MAX_EDGE || height > MAX_EDGE) {
      throw new IllegalArgumentException("Invalid texture slot");
    }
    // Computed as a long, and compared as MAX_BYTES - bytes, so the budget test cannot overflow; a
    // 512×512 slot needs 1,048,576 bytes, so eight such slots fill MAX_BYTES.
    long bytes = 4L * width * height;
    if (slots.containsKey(name) || slots.size() >= MAX_SLOTS
        || reserved > MAX_BYTES - bytes) {
      throw new IllegalArgumentException("Duplicate slot or texture budget exceeded");
    }
    // The key carries a per-instance counter, so registering a name again after its slot was
    // closed gives a different key.
    var slot = new Slot(name, "cbntex-" + (++generation), width, height, (int) bytes);
    slots.put(name, slot);
    reserved += (int) bytes;
    dirty = true;
    return slot;
  }

  public final class Slot implements AutoCloseable {
    private final String name, key;
    private final int width, height, bytes;
    private byte[] pending;
    private long revision;
    private boolean offered, released;
    private Slot(String name, String key, int width, int height, int bytes) {
      this.name = name;
      this.key = key;
      this.width = width;
      this.height = height;
      this.bytes = bytes;
    }

    public boolean offer(long nextRevision, ByteBuffer rgba) {
      Objects.requireNonNull(rgba);
      synchronized (TextureSlots.this) {
        // The first offer accepts any revision; after that a revision must be strictly greater
        // than the last accepted one, so stale or repeated frames are dropped with false.
        if (closed || released || (offered && nextRevision <= revision)) return false;
        if (rgba.remaining() < bytes) throw new IllegalArgumentException("Short RGBA frame");
        if (pending == null) pending = new byte[bytes];
        // duplicate leaves the caller's buffer position untouched; exactly bytes bytes are copied,
        // and a newer offer overwrites a frame that has not been presented yet.
        rgba.duplicate().get(pending);
        revision = nextRevision;
        offered = true;
        pendingWork = true;
        return true;
      }
    }

    @Override
    public void close() {
      synchronized (TextureSlots.this) {
        if (released) return;
        released = true;
        pending = null;
        // The two-argument remove drops the mapping only if it still points at this slot, and the
        // budget is returned only in that case.
        if (slots.remove(name, this)) {
          reserved -= bytes;
          dirty = true;
        }
      }
    }
  }

  void present(BrowserView view) {
    synchronized (this) {
      // Returning early while the document is not ready leaves dirty and pendingWork set, so the
      // work is retried on a later call.
      if (closed || (!dirty && !pendingWork) || !view.documentReady()) return;
      if (dirty) {
        var json = new StringJoiner(",", "[", "]");
        for (var slot : slots.values()) json.add("[\"" + slot.name + "\",\"" + slot.key + "\"]");
        view.texturePermissions(json.toString());
        dirty = false;
      }
      for (var slot : slots.values()) if (slot.pending != null) {
        // The transfer buffer only grows, to the largest slot uploaded so far.
        if (transfer == null || transfer.capacity() < slot.bytes) {
          transfer = ByteBuffer.allocateDirect(slot.bytes);
        }
        transfer.clear().put(slot.pending).flip();
        // A frame stays pending when pixels returns false, and it is sent again on the next
        // present.
        if (view.pixels(slot.key, transfer, slot.width, slot.height)) slot.pending = null;
      }
      pendingWork = slots.values().stream().anyMatch(slot -> slot.pending != null);
    }
  }

  public synchronized int size() { return slots.size(); }
  public synchronized int reservedBytes() { return reserved; }
  synchronized long estimatedBytes() {
    int largest = slots.values().stream().mapToInt(slot -> slot.bytes).max().orElse(0);
    // Example: one 512×512 slot and no transfer buffer give 3×1,048,576 + 32×1,048,576 + 1,048,576
    // = 37,748,736. A largest slot under 65,536 bytes is charged as 65,536 in the middle term.
    return 3L * reserved + 32L * (largest == 0 ? 0 : Math.max(largest, 65536))
        + Math.max(largest, transfer == null ? 0 : transfer.capacity());
  }
  @Override
  public synchronized void close() {
    // Marks every slot released, so later offer calls return false and Slot.close does nothing.
    closed = true;
    for (var slot : slots.values()) {
      slot.released = true;
      slot.pending = null;
    }
    slots.clear();
    reserved = 0;
    transfer = null;
  }
}
