/*
 * Owns the admission state of one wire session on the thread that created it, enforcing strict
 * sequence order, resource lifetimes and host-granted output sizes. acceptInput decodes a frame
 * and checks it against the resident resources built up from earlier packets. On success it pins
 * every texture the packet names and queues a pending Submission, and completeAfterRaster releases
 * those pins in FIFO order. An entry leaves the table only once it is both retired and unpinned,
 * and collect() runs at whichever of the two comes last. SampleLease adds extra pins for a
 * compositor. Backpressure leaves the session unchanged so the caller can retry; other failures
 * stop the session.
 */
package com.melmetor.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Owner-thread sequence and resource ownership for validated GPU packets. */
public final class GpuWireSession implements AutoCloseable {

  /**
   * Caps both the resident table and the size of one retirement batch.
   */
  private static final int MAX_RESIDENT = 768;
  /**
   * Caps the number of distinct revisions declared over the session's life. The set is never
   * pruned while the session is open.
   */
  private static final int MAX_HISTORY = 16_384;
  private static final int MAX_VIEW_HISTORY = 4_096;
  /**
   * Caps open SampleLeases, counted by sampleLeases.
   */
  private static final int MAX_LEASES = 128;

  private final long session;
  /**
   * The owner is the constructing thread; every public method checks it with requireOwner().
   */
  private final Thread owner = Thread.currentThread();
  /**
   * lastSequence starts at 0, so the first packet must carry sequence 1. resourceBytes sums
   * reservationBytes over resident entries, and pendingBytes sums admissionBytes over pending
   * submissions.
   */
  private long lastSequence, resourceBytes, pendingBytes;
  private int sampleLeases;
  private boolean stopped;
  /**
   * This map and the next two are replaced as a whole when a packet is accepted, so a rejected
   * packet never leaves half-applied changes in them.
   */
  private Map<GpuWire.Key, Entry> resources = new HashMap<>();
  /**
   * Holds the highest revision per id under unsigned comparison. It outlives retirement, so an
   * older revision can never come back.
   */
  private Map<Integer, Long> highWater = new HashMap<>();
  private Set<Long> revisions = new HashSet<>();
  /**
   * Insertion order equals sequence order, so the first key is always the oldest pending
   * submission.
   */
  private LinkedHashMap<Long, Submission> pending = new LinkedHashMap<>();
  private final Map<Long, Grant> grants = new HashMap<>();
  /**
   * Holds the last generation granted per view and, unlike grants, is not cleared by revoke.
   */
  private final Map<Long, Long> viewHistory = new HashMap<>();

  private record Grant(long generation, int width, int height) {}

  private static final class Entry {
    final GpuWire.Texture texture;
    /**
     * Counts the pending submissions holding this entry plus its open sample leases.
     */
    int pins;
    boolean retired;

    Entry(GpuWire.Texture texture) {
      this.texture = texture;
    }
  }

  /** Deterministic temporary consumer saturation; callers must retain and retry the same frame. */
  public static final class Backpressure extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    private Backpressure() {
      super("Wire consumer capacity occupied; retain and retry the same frame");
    }
  }

  /**
   * held lists entries in the packet's texture order, so index i is texture i of the packet.
   */
  public final class Submission {
    private GpuWire.Packet packet;
    private List<Entry> held;
    /**
     * sequence is copied out because packet is set to null on completion, while requireActive() still
     * looks the submission up by it.
     */
    private final long sequence;
    private boolean completed;

    private Submission(GpuWire.Packet packet, List<Entry> held) {
      this.packet = packet;
      this.sequence = packet.sequence();
      this.held = List.copyOf(held);
    }

    public long sequence() {
      return sequence;
    }

    public GpuWire.Packet packet() {
      requireActive(this);
      return packet;
    }
  }

  public final class SampleLease implements AutoCloseable {
    /**
     * A null entry marks a closed lease, which makes close() safe to call twice.
     */
    private Entry entry;

    private SampleLease(Entry entry) {
      this.entry = entry;
    }

    public GpuWire.Texture texture() {
      requireOwner();
      require(entry != null, "Sample lease closed");
      return entry.texture;
    }

    @Override
    public void close() {
      requireOwner();
      if (entry != null) {
        unpin(entry);
        entry = null;
        sampleLeases--;
      }
    }
  }

  public GpuWireSession(long session) {
    require(session != 0, "Zero wire session");
    this.session = session;
  }

  private static void require(boolean condition, String message) {
    if (!condition) throw new IllegalStateException(message);
  }

  private void requireOwner() {
    require(Thread.currentThread() == owner, "Wire session owner thread mismatch");
  }

  private void requireOpen() {
    requireOwner();
    require(!stopped, "Wire session stopped");
  }

  /**
   * The identity check against pending rejects submissions from another session and ones already
   * completed.
   */
  private void requireActive(Submission submission) {
    requireOwner();
    require(
        submission != null && !submission.completed && pending.get(submission.sequence) == submission,
        "Inactive/foreign wire submission");
  }

  /**
   * The zero offset and length are ignored on this path, because decode reads the whole array.
   */
  public Submission accept(byte[] envelope) {
    return acceptInput(envelope, 0, 0, false);
  }

  // Package-local entry point: nothing is claimed unless the whole envelope is accepted.
  Submission acceptOwnedFrame(byte[] frame, int offset, int length) {
    return acceptInput(frame, offset, length, true);
  }

  private Submission acceptInput(byte[] input, int offset, int length, boolean owned) {
    requireOpen();
    // At most two decoded packets may await raster completion.
    if (pending.size() >= 2) throw new Backpressure();
    try {
      GpuWire.Packet packet =
          owned ? GpuWire.decodeOwnedFrame(input, offset, length) : GpuWire.decode(input);
      // After sequence 7 is accepted, only 8 passes. A gap or replay throws here and the catch
      // below stops the session.
      require(
          packet.session() == session
              && lastSequence != -1
              && packet.sequence() == lastSequence + 1,
          "Wire session/sequence mismatch");
      // Pending decoded bytes stay within the byte budget.
      if (packet.admissionBytes() > GpuWire.MAX_DECODED - pendingBytes) {
        throw new Backpressure();
      }
      // These start as the live maps and are copied only at the first new declaration. A packet
      // that fails later leaves the live tables untouched.
      Map<GpuWire.Key, Entry> nextResources = resources;
      Map<Integer, Long> nextHigh = highWater;
      Set<Long> nextRevisions = revisions;
      boolean declarations = false;
      List<Entry> held = new ArrayList<>();
      long nextBytes = resourceBytes, packetResourceBytes = 0;
      // The packet's own resources must fit the resident byte limit on their own.
      for (GpuWire.Texture candidate : packet.textures()) {
        require(
            candidate.reservationBytes()
                <= GpuWire.MAX_DECODED - packetResourceBytes,
            "Single packet exceeds resident resource byte limit");
        packetResourceBytes += candidate.reservationBytes();
      }

      for (GpuWire.Texture candidate : packet.textures()) {
        Entry entry = resources.get(candidate.key());
        // A key that is already resident may be resent only if it is unretired and identical in
        // every byte.
        if (entry != null) {
          require(!entry.retired && entry.texture.sameContent(candidate),
              "Retired or changed immutable resource revision");
        } else {
          Long previous = highWater.get(candidate.key().id());
          // Unsigned order makes 0xFFFFFFFFFFFFFFFF the highest revision, so after it no newer
          // revision of that id exists.
          require(previous == null || Long.compareUnsigned(candidate.key().revision(), previous) > 0,
              "Retired/older resource revision cannot resurrect");
          if (!declarations) {
            nextResources = new HashMap<>(resources);
            nextHigh = new HashMap<>(highWater);
            nextRevisions = new HashSet<>(revisions);
            declarations = true;
          }
          // A revision may belong to only one id over the whole session.
          require(nextRevisions.add(candidate.key().revision()),
              "Resource revision belongs to another identity");
          // A revision-stuffing stream has a hard monotonic boundary; the host must open a new session
          // instead of pruning the set and weakening revision uniqueness.
          require(nextRevisions.size() <= MAX_HISTORY,
              "Wire declaration history full; new session required");
          Long old = nextHigh.get(candidate.key().id());
          if (old == null || Long.compareUnsigned(candidate.key().revision(), old) > 0) {
            nextHigh.put(candidate.key().id(), candidate.key().revision());
          }
          // Nothing has been committed yet, so this Backpressure leaves the session as it was.
          if (candidate.reservationBytes() > GpuWire.MAX_DECODED - nextBytes) {
            throw new Backpressure();
          }
          nextBytes += candidate.reservationBytes();
          entry = new Entry(candidate);
          nextResources.put(candidate.key(), entry);
          if (nextResources.size() > MAX_RESIDENT) throw new Backpressure();
        }
        held.add(entry);
      }
      // Only outputs whose view holds a grant of the same generation are checked. Other outputs
      // are admitted and later filtered by currentOutputs.
      for (GpuWire.Output output : packet.outputs()) {
        Grant grant = grants.get(output.view());
        if (grant != null && grant.generation == output.generation()) {
          require(
              grant.width == output.width() && grant.height == output.height(),
              "Wire output differs from host grant");
        }
      }

      // All checks have passed at this point, so the following lines commit every change together.
      // Pins are taken only here.
      Submission submission = new Submission(packet, held);
      LinkedHashMap<Long, Submission> nextPending = new LinkedHashMap<>(pending);
      nextPending.put(packet.sequence(), submission);
      for (Entry entry : held) entry.pins++;
      resources = nextResources;
      highWater = nextHigh;
      revisions = nextRevisions;
      pending = nextPending;
      resourceBytes = nextBytes;
      pendingBytes += packet.admissionBytes();
      lastSequence = packet.sequence();
      return submission;
    } catch (Backpressure retry) {
      throw retry; // retryable admission; caller must re-offer the same frame
    } catch (RuntimeException | OutOfMemoryError failure) {
      // Any other failure stops the session.
      close();
      throw failure;
    }
  }

  public void grant(long view, long generation, int width, int height) {
    requireOpen();
    // These bounds match the ones GpuWire applies to output records.
    require(
        view > 0 && view <= 1_000_000 && generation > 0 && generation <= 1_000_000 && width > 0
            && height > 0 && width <= 4096 && height <= 4096
            && (long) width * height <= 8 * 1024 * 1024,
        "Invalid host grant");
    Long old = viewHistory.get(view);
    // A view's generation must strictly increase, even after a revoke, because viewHistory keeps
    // the last value.
    require(old == null || generation > old, "Host generation must advance");
    // At most 64 views may hold live grants, though replacing an existing grant is always allowed
    // by this quota. A new view also needs room in the history.
    require((grants.containsKey(view) || grants.size() < 64)
        && (old != null || viewHistory.size() < MAX_VIEW_HISTORY), "Host view quota");
    viewHistory.put(view, generation);
    grants.put(view, new Grant(generation, width, height));
  }

  public void revoke(long view, long generation) {
    requireOwner();
    Grant grant = grants.get(view);
    // A revoke naming an older generation is ignored, so it cannot remove a newer grant. It only
    // needs the owner thread, so it also works after stop.
    if (grant != null && grant.generation == generation) grants.remove(view);
  }

  /**
   * Grants may change after acceptance, so this returns only the outputs whose grant is current at
   * the moment of the call.
   */
  public List<GpuWire.Output> currentOutputs(Submission submission) {
    requireActive(submission);
    if (stopped) return List.of();
    List<GpuWire.Output> current = new ArrayList<>();
    for (GpuWire.Output output : submission.packet.outputs()) {
      Grant grant = grants.get(output.view());
      if (grant != null && grant.generation == output.generation()) current.add(output);
    }
    return List.copyOf(current);
  }

  /** Pins a target texture that has a currently granted output. */
  public SampleLease pinForCompositor(Submission submission, int target) {
    requireOpen();
    requireActive(submission);
    require(sampleLeases < MAX_LEASES, "Compositor lease quota");
    require(
        currentOutputs(submission).stream().anyMatch(output -> output.target() == target),
        "Target has no current host output grant");
    // This lookup works because held follows the packet's texture order, so target indexes it
    // directly.
    Entry entry = submission.held.get(target);
    SampleLease lease = new SampleLease(entry);
    entry.pins++;
    sampleLeases++;
    return lease;
  }

  public void retire(GpuWire.Key key) {
    retireAll(List.of(key));
  }

  /** Retires all keys, or none if any key is unknown, duplicated or already retired. */
  public void retireAll(List<GpuWire.Key> keys) {
    requireOpen();
    require(keys != null && !keys.isEmpty() && keys.size() <= MAX_RESIDENT, "Retirement batch size");
    List<Entry> selected = new ArrayList<>(keys.size());
    Set<GpuWire.Key> unique = new HashSet<>();
    for (GpuWire.Key key : keys) {
      Entry entry = resources.get(key);
      require(unique.add(key) && entry != null && !entry.retired,
          "Unknown/duplicate/already retired resource");
      selected.add(entry);
    }
    // Entries are marked only after every key has been validated. Unpinned entries are removed at
    // once, while pinned ones are removed at their last unpin.
    for (Entry entry : selected) {
      entry.retired = true;
      collect(entry);
    }
  }

  public void completeAfterRaster(long sequence) {
    requireOwner();
    // With sequences 8 and 9 pending, completing 9 first stops the session and throws.
    if (pending.isEmpty() || pending.keySet().iterator().next() != sequence) {
      // Out-of-order completion is a protocol break; stop the session.
      close();
      throw new IllegalStateException("Wire raster completion must be FIFO");
    }
    Submission submission = pending.remove(sequence);
    submission.completed = true;
    pendingBytes -= submission.packet.admissionBytes();
    for (Entry entry : submission.held) unpin(entry);
    // Dropping the packet and held list releases them. sequence stays readable, while packet() now
    // fails its requireActive check.
    submission.packet = null;
    submission.held = List.of();
  }

  private void unpin(Entry entry) {
    require(entry.pins > 0, "Wire pin underflow");
    entry.pins--;
    collect(entry);
  }

  private void collect(Entry entry) {
    // The two-argument remove only succeeds if the key still maps to this exact entry, so a second
    // collect cannot subtract the bytes twice.
    if (entry.retired && entry.pins == 0 && resources.remove(entry.texture.key(), entry)) {
      resourceBytes -= entry.texture.reservationBytes();
    }
  }

  @Override
  public void close() {
    // Pending submissions are kept, so completeAfterRaster and lease close can still release pins.
    // Entries that are still pinned are removed at their last unpin.
    requireOwner();
    stopped = true;
    grants.clear();
    viewHistory.clear();
    highWater.clear();
    revisions.clear();
    for (Entry entry : resources.values()) entry.retired = true;
    for (var iterator = resources.values().iterator(); iterator.hasNext(); ) {
      Entry entry = iterator.next();
      if (entry.pins == 0) {
        resourceBytes -= entry.texture.reservationBytes();
        iterator.remove();
      }
    }
  }

  public boolean stopped() {
    requireOwner();
    return stopped;
  }

  public long lastSequence() {
    requireOwner();
    return lastSequence;
  }

  public int resources() {
    requireOwner();
    return resources.size();
  }

  public long resourceBytes() {
    requireOwner();
    return resourceBytes;
  }

  public int pending() {
    requireOwner();
    return pending.size();
  }

  public long pendingBytes() {
    requireOwner();
    return pendingBytes;
  }

  public int sampleLeases() {
    requireOwner();
    return sampleLeases;
  }
}
