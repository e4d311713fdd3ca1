/*
 * Exercises DecodedPixelCache and RoundedItemMesh. The cache tests lease decoded pixels by scope,
 * key and size, and expect a hit to skip its decoder, eviction and invalidation to spare leased
 * entries, and failing or reentrant decoders, oversized requests and a closed cache to leave
 * nothing behind. The mesh test sums coverage-weighted triangle area and compares it with the
 * exact area of a rounded rectangle, whole and clipped.
 */
package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class PixelsTest {
    static DecodedPixelCache.Decoder fill(int value) {
        // Fills every remaining byte of the destination with the one value.
        return destination -> { while (destination.hasRemaining()) destination.put((byte) value); };
    }

    /**
     * For acquires that must be cache hits; being called fails the test.
     */
    static final DecodedPixelCache.Decoder UNUSED = destination -> fail("decoded again");

    @Test
    void cacheDecodesOnceAndEvictsOnlyUnleasedEntries() throws Exception {
        var cache = new DecodedPixelCache(2, 64, 8);
        var scope = new DecodedPixelCache.Scope();
        var face = cache.acquire(scope, "face", 1, 2, 2, fill(7));
        var again = cache.acquire(scope, "face", 1, 2, 2, UNUSED);
        var pixels = ByteBuffer.allocate(20);
        again.copyTo(pixels);
        byte[] expected = new byte[20];
        // A 2x2 acquire yields 16 bytes, so copyTo leaves the last four of the 20-byte buffer
        // zero.
        Arrays.fill(expected, 0, 16, (byte) 7);
        assertArrayEquals(expected, pixels.array());
        again.close();
        cache.acquire(scope, "cape", 1, 2, 2, fill(1)).close();
        var hat = cache.acquire(scope, "hat", 1, 2, 2, fill(2)); // evicts the unleased cape, not the face
        // Face and hat are both leased now, so nothing can be evicted and acquire returns null
        // without failing.
        assertNull(cache.acquire(scope, "boots", 1, 2, 2, fill(3)));
        assertNotNull(cache.acquire(scope, "face", 1, 2, 2, UNUSED));
        assertEquals(new DecodedPixelCache.Stats(2, 3, 32, 32, 2, 4, 3, 1, 1), cache.stats());
        cache.invalidate(scope);
        assertEquals(32, cache.stats().bytes()); // leased pixels stay until their leases end
        hat.close();
        face.close();
        // The face acquired before the stats check was never closed, so its 16 bytes stay after
        // the hat and first face leases end.
        assertEquals(16, cache.stats().bytes());
        // A closed lease refuses further copies.
        assertThrows(IllegalStateException.class, () -> face.copyTo(pixels));
    }

    @Test
    void failedOrReenteringDecodersLeaveNoEntry() throws Exception {
        var cache = new DecodedPixelCache(4, 1024, 1);
        var scope = new DecodedPixelCache.Scope();
        // Filling 1 of the 16 bytes counts as a failed decode.
        assertThrows(IllegalArgumentException.class, () -> cache.acquire(scope, "short", 1, 2, 2, d -> d.put((byte) 1)));
        // A decoder calling back into its own cache is refused.
        assertThrows(IllegalStateException.class, () -> cache.acquire(scope, "loop", 1, 2, 2, d -> cache.trimUnused()));
        // The test expects a 513-wide request to throw, while the 32x32 one below just gets null;
        // neither runs its decoder.
        assertThrows(IllegalArgumentException.class, () -> cache.acquire(scope, "huge", 1, 513, 1, UNUSED));
        assertNull(cache.acquire(scope, "over", 1, 32, 32, UNUSED));
        assertEquals(0, cache.stats().entries());
        var only = cache.acquire(scope, "only", 1, 1, 1, fill(9));
        assertNull(cache.acquire(scope, "second", 1, 1, 1, UNUSED)); // one lease allowed
        cache.close();
        // Once closed, the cache refuses acquires, yet it still counts the outstanding 1x1 lease's
        // 4 bytes until that lease closes.
        assertThrows(IllegalStateException.class, () -> cache.acquire(scope, "late", 1, 1, 1, UNUSED));
        assertEquals(4, cache.stats().bytes());
        only.close();
        assertEquals(0, cache.stats().bytes());
    }

    /** Sum of triangle areas weighted by their mean coverage. */
    static double coveredArea(RoundedItemMesh mesh) {
        // Each quad spans four vertices; only its first three form the triangle measured.
        assertEquals(0, mesh.vertices() % 4);
        double area = 0;
        for (int i = 0; i < mesh.vertices(); i += 4) {
            for (int v = i; v < i + 3; v++) {
                assertTrue(mesh.x(v) >= 0 && mesh.x(v) <= 16 && mesh.y(v) >= 0 && mesh.y(v) <= 16);
            }
            // Cross product of the two edges from vertex i, which is twice the signed triangle
            // area.
            double twice = (mesh.x(i + 1) - mesh.x(i)) * (mesh.y(i + 2) - mesh.y(i)) - (mesh.y(i + 1) - mesh.y(i)) * (mesh.x(i + 2) - mesh.x(i));
            // Half the absolute value, weighted by mean vertex coverage, so a fully covered
            // triangle adds its whole area.
            area += Math.abs(twice) / 2 * (mesh.coverage(i) + mesh.coverage(i + 1) + mesh.coverage(i + 2)) / 3;
        }
        return area;
    }

    @Test
    void roundedMeshCoversTheRoundedRectangleInsideTheItemSquare() {
        // A 12x12 square at 2,2 with corner radius 3 loses (4 - pi) * 9, about 7.73, of its 144 to
        // the corners.
        var inside = RoundedItemMesh.build(new RoundedItemMesh.Shape(2, 2, 12, 12, 3, 4));
        // The arcs are chords, which lose about 0.24 of the exact area here.
        assertEquals(144 - (4 - Math.PI) * 9, coveredArea(inside), 0.3);
        // Shifted 4 units left, both left corners fall outside and the rest is clipped at x = 0.
        assertEquals(96 - (4 - Math.PI) * 9 / 2, coveredArea(RoundedItemMesh.build(new RoundedItemMesh.Shape(-4, 2, 12, 12, 3, 4))), 0.3);
        // The test expects radius 6.5, a last argument of 257 and a NaN size each to be refused.
        assertThrows(IllegalArgumentException.class, () -> new RoundedItemMesh.Shape(2, 2, 12, 12, 6.5, 4));
        assertThrows(IllegalArgumentException.class, () -> new RoundedItemMesh.Shape(2, 2, 12, 12, 3, 257));
        assertThrows(IllegalArgumentException.class, () -> new RoundedItemMesh.Shape(2, 2, 12, Double.NaN, 3, 4));
    }
}
