/*
 * Builds one 496-byte little-endian packet by hand. It checks that GpuWire.decode turns the packet
 * into owned copies of its textures, commands and outputs, and that single-word corruptions are
 * refused. It also checks how a GpuWireSession handles packets: it admits them in sequence, holds
 * back a third unfinished one, and frees retired textures only after compositor pins close. Any
 * protocol break stops the session for good.
 */
package com.melmetor.core;

import static com.melmetor.core.BindingPatchTest.ownerOnly;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class GpuWireTest {
    static final long SESSION = 99;

    /** A 4x4 target cleared, then drawn with one triangle sampling a 2x2 alpha texture, shown as view 7. */
    static ByteBuffer frame(long sequence, long revision) {
        // The packet is laid out by offset: a 40-byte header, two texture records ending at 100,
        // and two zero ints. The first command record starts at 108 and 56 floats run from 148 to
        // 372. A draw header follows up to 396, then three 20-byte vertices to 456, three indices
        // to 468 and a 28-byte output ending at 496.
        var b = ByteBuffer.allocate(496).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0x474E4243).putInt(1).putInt(496).putLong(SESSION).putLong(sequence).putInt(2).putInt(2).putInt(1);
        b.putInt(1).putLong(revision).putInt(4).putInt(4).putInt(3).putInt(0);
        b.putInt(2).putLong(revision + 1).putInt(2).putInt(2).putInt(1).putInt(4).put(new byte[] {1, 2, 3, 4});
        b.putInt(0).putInt(0);
        b.putInt(1).putInt(0).putInt(1).putInt(4).putInt(4).putInt(0).put(new byte[16]);
        for (int i = 0; i < 56; i++) b.putFloat(i + .5f);
        b.putInt(0).putInt(1).putInt(-1).putInt(-1).putInt(3).putInt(3);
        for (int i = 0; i < 3; i++) b.putFloat(i).putFloat(1).putInt(0xffffffff).putFloat(0).putFloat(0);
        b.putInt(0).putInt(1).putInt(2);
        b.putLong(7).putLong(1).putInt(0).putInt(4).putInt(4);
        return b;
    }

    static byte[] bytes(long sequence, long revision) { return frame(sequence, revision).array(); }

    @Test
    void decodesAValidatedPacketIntoOwnedCopies() {
        byte[] input = bytes(1, 10);
        var packet = GpuWire.decode(input);
        // Zeroing the input after decode proves the packet kept its own copies.
        Arrays.fill(input, (byte) 0);
        assertEquals(1, packet.sequence());
        var alpha = packet.textures().get(1);
        assertEquals(new GpuWire.Key(2, 11), alpha.key());
        assertEquals(ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), alpha.pixels());
        // The 4x4 target reserves 64 bytes, which is 4 × 4 × 4.
        assertEquals(64, packet.textures().getFirst().reservationBytes());
        assertTrue(packet.commands().getFirst().clear());
        var draw = packet.commands().get(1);
        // Each vertex is two floats, an int and two floats, so the stride is 20 bytes and three
        // vertices fill 60.
        assertEquals(List.of(1, -1, 3, 20, 60), List.of(draw.sampledTexture(0), draw.sampledTexture(1), draw.indexCount(),
                draw.vertexStride(), draw.vertices().remaining()));
        // The 14 transform, 14 scalar and 28 vector floats are read back from their own places.
        assertEquals(List.of(13.5f, 14.5f, 27.5f, 55.5f), List.of(draw.transform(13), draw.scalar(0), draw.scalar(13), draw.vector(27)));
        assertEquals(List.of(new GpuWire.Output(7, 1, 0, 4, 4)), packet.outputs());
        assertThrows(IndexOutOfBoundsException.class, () -> draw.clip(0, 0));
    }

    @Test
    void refusesMalformedPackets() {
        // Feedback, unused texture, index out of range, magic, drawing into a plain texture, view 0.
        int[][] words = {{376, 0}, {376, -1}, {456, 3}, {0, 0}, {112, 1}, {468, 0}};
        // Traced through frame: 376 is the draw's first sampled-texture index, so 0 there samples
        // the target itself. 456 is the first index, and 3 is past the three vertices. 0 is the
        // magic, 112 a word of the first command record, and 468 the output's view.
        for (int[] word : words) {
            var b = frame(1, 10);
            b.putInt(word[0], word[1]);
            assertThrows(IllegalArgumentException.class, () -> GpuWire.decode(b.array()), "offset " + word[0]);
        }
        var nan = frame(1, 10);
        // Offset 396 is the first float of the first vertex.
        nan.putFloat(396, Float.NaN);
        assertThrows(IllegalArgumentException.class, () -> GpuWire.decode(nan.array()));
        // Together, a size word of 500 with four trailing bytes and a buffer cut to 495 show that
        // the declared size must match the input exactly.
        var trailing = ByteBuffer.allocate(500).order(ByteOrder.LITTLE_ENDIAN).put(bytes(1, 10)).putInt(8, 500);
        assertThrows(IllegalArgumentException.class, () -> GpuWire.decode(trailing.array()));
        assertThrows(IllegalArgumentException.class, () -> GpuWire.decode(Arrays.copyOf(bytes(1, 10), 495)));
    }

    @Test
    void sessionAdmitsInOrderAndFreesRetiredResourcesAfterTheirPins() {
        var session = new GpuWireSession(SESSION);
        // The grant matches the packet's output for view 7, 1 at 4x4.
        session.grant(7, 1, 4, 4);
        var first = session.accept(bytes(1, 10));
        assertEquals(1, session.currentOutputs(first).size());
        var lease = session.pinForCompositor(first, 0);
        var second = session.accept(bytes(2, 10));
        // Two accepted packets are still waiting for completeAfterRaster, so a third is held back
        // with Backpressure.
        assertThrows(GpuWireSession.Backpressure.class, () -> session.accept(bytes(3, 10)));
        assertEquals(2, session.resources());
        session.completeAfterRaster(1);
        session.retire(new GpuWire.Key(1, 10));
        session.completeAfterRaster(2);
        // Key 1,10 is retired and both packets are complete, but the open lease still pins it, so
        // both resources remain.
        assertEquals(2, session.resources());
        assertEquals(4, lease.texture().width());
        lease.close();
        // Closing a lease twice is harmless; once closed, the retired texture is freed, leaving
        // one 4-byte resource and nothing pending.
        lease.close();
        assertEquals(List.of(1, 4L, 0L), List.of(session.resources(), session.resourceBytes(), session.pendingBytes()));
        session.revoke(7, 1);
        // After revoke the view shows no output, cannot be pinned and cannot be granted again.
        var third = session.accept(bytes(3, 12));
        assertEquals(List.of(), session.currentOutputs(third));
        assertThrows(IllegalStateException.class, () -> session.pinForCompositor(third, 0));
        assertThrows(IllegalStateException.class, () -> session.grant(7, 1, 4, 4));
        ownerOnly(session::pending);
        assertFalse(session.stopped());
    }

    @Test
    void protocolBreaksStopTheSession() {
        // Each case breaks the protocol: starting at sequence 2, reusing a retired key, moving a
        // revision back from 10 to 5, completing sequence 2 while 1 is pending, or sending a 4x4
        // output against an 8x8 grant.
        List<java.util.function.Consumer<GpuWireSession>> breaks = List.of(
                s -> s.accept(bytes(2, 10)),
                s -> { s.accept(bytes(1, 10)); s.retire(new GpuWire.Key(1, 10)); s.completeAfterRaster(1); s.accept(bytes(2, 10)); },
                s -> { s.accept(bytes(1, 10)); s.accept(bytes(2, 5)); },
                s -> { s.accept(bytes(1, 10)); s.accept(bytes(2, 12)); s.completeAfterRaster(2); },
                s -> { s.grant(7, 1, 8, 8); s.accept(bytes(1, 10)); });
        for (var broken : breaks) {
            var session = new GpuWireSession(SESSION);
            assertThrows(IllegalStateException.class, () -> broken.accept(session));
            assertTrue(session.stopped());
            // A stopped session refuses even the next sequence number.
            assertThrows(IllegalStateException.class, () -> session.accept(bytes(session.lastSequence() + 1, 20)));
        }
    }
}
