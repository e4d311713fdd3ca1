/*
 * Keeps decoded RGBA frames for reuse under entry, byte and lease budgets, and every public
 * operation is synchronized on the cache. acquire looks up a key built from scope, name, revision
 * and size. A hit leases the stored entry. A miss evicts least-recently-used unleased entries,
 * runs the caller's decoder into a scratch buffer and stores a copy. Callers read pixels through a
 * Lease and must close it; entries retired by invalidate or close are freed only when their last
 * lease closes.
 */
package com.melmetor.core;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Synchronized bounded cache of owned RGBA pixel buffers. */
public final class DecodedPixelCache implements AutoCloseable {
    /**
     * Identity token: Key equality compares scopes by reference, and invalidate matches entries by
     * that same identity.
     */
    public static final class Scope {}

    @FunctionalInterface
    public interface Decoder { void decode(ByteBuffer destination) throws Exception; }

    /**
     * Record equality means two requests share an entry only when scope, name, revision, width and
     * height all match.
     */
    private record Key(Scope scope, String name, long revision, int width, int height) {}

    /**
     * leases counts open Lease objects; retired marks an entry dropped from lookup that still
     * waits for its leases; pixels becomes null once discarded.
     */
    private static final class Entry {
        final Key key;
        byte[] pixels;
        int leases;
        boolean retired;

        Entry(Key key) { this.key = key; }
    }

    public record Stats(int entries, int leases, long bytes, long pinnedBytes,
                        long hits, long misses, long decodes, long evictions, long denied) {}

    private final int maxEntries;
    private final long maxBytes;
    private final int maxLeases;
    /**
     * Access-ordered map: each get or put moves the key to the end, so iteration starts at the
     * least recently used entry, which eviction takes first.
     */
    private final LinkedHashMap<Key, Entry> reusable = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Holds every entry whose bytes are still counted, including retired entries that are still
     * leased; its size is what maxEntries limits.
     */
    private final Set<Entry> retained = new HashSet<>();
    private long bytes;
    private long hits;
    private long misses;
    private long decodes;
    private long evictions;
    private long denied;
    private int leases;
    private boolean closed;
    private boolean decoding;

    public DecodedPixelCache(int maxEntries, long maxBytes, int maxLeases) {
        if (maxEntries < 1 || maxEntries > 1024 || maxBytes < 4 || maxBytes > 64L * 1024 * 1024
            || maxLeases < 1 || maxLeases > 4096) {
            throw new IllegalArgumentException("Invalid decoded-cache budget");
        }
        this.maxEntries = maxEntries;
        this.maxBytes = maxBytes;
        this.maxLeases = maxLeases;
    }

    public synchronized Lease acquire(Scope scope, String name, long revision,
                                      int width, int height, Decoder decoder) throws Exception {
        checkReentry();
        if (closed) throw new IllegalStateException("Decoded cache closed");
        Objects.requireNonNull(scope);
        Objects.requireNonNull(name);
        Objects.requireNonNull(decoder);
        if (name.isBlank() || name.length() > 256 || width < 1 || height < 1
            || width > 512 || height > 512) throw new IllegalArgumentException("Invalid decoded asset");
        // The lease cap is checked before lookup, so once maxLeases leases are open even a hit
        // returns null and counts as denied.
        if (leases >= maxLeases) { denied++; return null; }
        Key key = new Key(scope, name, revision, width, height);
        Entry entry = reusable.get(key);
        if (entry != null) {
            hits++;
            return lease(entry);
        }
        misses++;
        // The size limits cap this at 512*512*4 = 1,048,576, so the int product cannot overflow.
        int length = width * height * 4;
        if (length > maxBytes) { denied++; return null; }
        // Evicts until both budgets fit. Example: with maxBytes 1,048,576 and bytes 900,000, a
        // 256x256 request (262,144 bytes) evicts the oldest unleased entries until bytes is at
        // most 786,432. Retired leased entries count in retained and bytes but are not candidates
        // here, so the request is denied when no unleased entry remains.
        while (retained.size() >= maxEntries || bytes + length > maxBytes) {
            Entry victim = null;
            for (Iterator<Entry> it = reusable.values().iterator(); it.hasNext();) {
                Entry candidate = it.next();
                if (candidate.leases == 0) { victim = candidate; it.remove(); break; }
            }
            if (victim == null) { denied++; return null; }
            discard(victim);
            evictions++;
        }
        ByteBuffer scratch = ByteBuffer.allocate(length);
        // The monitor is reentrant, so the flag is what makes a cache call from inside the decoder
        // fail in checkReentry. finally clears it even when the decoder throws; nothing is stored
        // then, but evictions already made stay.
        decoding = true;
        try {
            decoder.decode(scratch);
            // The decoder must advance the buffer position by exactly width*height*4 bytes.
            if (scratch.position() != length) throw new IllegalArgumentException("Decoder did not fill RGBA frame");
        } finally { decoding = false; }
        entry = new Entry(key);
        // Stores a copy of the backing array, so the entry's bytes are separate from the scratch
        // buffer handed to the decoder.
        entry.pixels = scratch.array().clone();
        decodes++;
        retained.add(entry);
        reusable.put(key, entry);
        bytes += length;
        return lease(entry);
    }

    private Lease lease(Entry entry) {
        entry.leases++;
        leases++;
        return new Lease(entry);
    }

    public final class Lease implements AutoCloseable {
        private Entry entry;
        private Lease(Entry entry) { this.entry = entry; }

        public void copyTo(ByteBuffer destination) {
            synchronized (DecodedPixelCache.this) {
                checkReentry();
                if (entry == null) throw new IllegalStateException("Decoded lease closed");
                // Copies the whole frame at the destination's position and advances it; a
                // destination that is too short is rejected before any byte is written.
                if (destination.remaining() < entry.pixels.length) {
                    throw new IllegalArgumentException("Short pixel destination");
                }
                destination.put(entry.pixels);
            }
        }

        @Override public void close() {
            synchronized (DecodedPixelCache.this) {
                checkReentry();
                // Nulling entry makes a second close do nothing and makes copyTo on this lease
                // fail.
                if (entry == null) return;
                Entry owned = entry;
                entry = null;
                owned.leases--;
                leases--;
                // The last lease on a retired entry, or on any entry after the cache closed, frees
                // it here.
                if (owned.leases == 0 && (owned.retired || closed)) discard(owned);
            }
        }
    }

    public synchronized void invalidate(Scope scope) {
        checkReentry();
        Objects.requireNonNull(scope);
        for (Iterator<Entry> it = reusable.values().iterator(); it.hasNext();) {
            Entry entry = it.next();
            // Leased matches leave lookup now but keep their bytes until their last lease closes.
            if (entry.key.scope == scope) {
                it.remove();
                entry.retired = true;
                if (entry.leases == 0) discard(entry);
            }
        }
    }

    public synchronized void trimUnused() {
        checkReentry();
        for (Iterator<Entry> it = reusable.values().iterator(); it.hasNext();) {
            Entry entry = it.next();
            // Unlike invalidate, removals here count as evictions; leased entries stay reusable.
            if (entry.leases == 0) { it.remove(); discard(entry); evictions++; }
        }
    }

    public synchronized Stats stats() {
        return new Stats(retained.size(), leases, bytes,
            retained.stream().filter(e -> e.leases > 0).mapToLong(e -> e.pixels.length).sum(),
            hits, misses, decodes, evictions, denied);
    }

    private void discard(Entry entry) {
        // When the entry is already gone from retained, remove returns false, so a repeated
        // discard subtracts nothing.
        if (retained.remove(entry)) { bytes -= entry.pixels.length; entry.pixels = null; }
    }

    private void checkReentry() {
        if (decoding) throw new IllegalStateException("Decoder must not reenter cache services");
    }

    @Override public synchronized void close() {
        checkReentry();
        closed = true;
        // Entries leased at close stay counted until Lease.close sees the closed flag and discards
        // them.
        for (Entry entry : reusable.values()) entry.retired = true;
        reusable.clear();
        // Iterates a copy because discard removes from retained.
        for (Entry entry : List.copyOf(retained)) if (entry.leases == 0) discard(entry);
    }
}
