/*
 * Keeps an 8×8 RGBA face image from each visible player's current skin, with one texture slot per
 * player id and at most twelve ids. visible sets which ids have slots and forces a refresh, and
 * tick, at most every half second, resolves each skin into a Source and publishes only when that
 * Source changed. Decoded faces are shared through a static DecodedPixelCache, whose scopes
 * separate downloaded skin images from resource textures; invalidateResources drops the resource
 * scopes. Instance state is confined to the creating thread, while the static scope and revision
 * maps are reached through synchronized methods.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.TextureSlots;
import com.melmetor.core.DecodedPixelCache;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.slf4j.LoggerFactory;

public final class CbnPlayerFaces implements AutoCloseable {
    private static final DecodedPixelCache CACHE = new DecodedPixelCache(64, 16_384L, 128);
    private static final DecodedPixelCache.Scope DOWNLOADED = new DecodedPixelCache.Scope();
    /**
     * One cache scope per resource manager, held weakly; invalidateResources invalidates and
     * forgets them all.
     */
    private static final Map<Object, DecodedPixelCache.Scope> RESOURCE_SCOPES = new WeakHashMap<>();
    /**
     * Gives each downloaded skin image a revision number: an image already seen keeps its number
     * and a new one gets the next, so a changed skin misses the cache.
     */
    private static final Map<NativeImage, Long> SKIN_REVISIONS = new WeakHashMap<>();
    private static long nextSkinRevision;

    /**
     * Describes one face decode, and record equality is how tick and publish tell that nothing
     * changed; downloaded skins carry the image and its revision, and resource skins carry the
     * path with revision 0.
     */
    private record Source(DecodedPixelCache.Scope scope, String name, long revision,
                          NativeImage image, Identifier resource) {
    }

    public static DecodedPixelCache.Stats cacheStats() {
        return CACHE.stats();
    }

    public static synchronized void invalidateResources() {
        RESOURCE_SCOPES.values().forEach(CACHE::invalidate);
        RESOURCE_SCOPES.clear();
    }

    public static void trimUnused() {
        CACHE.trimUnused();
    }

    private static synchronized DecodedPixelCache.Scope scope(Object manager) {
        return RESOURCE_SCOPES.computeIfAbsent(manager, key -> new DecodedPixelCache.Scope());
    }

    private static synchronized long revision(NativeImage image) {
        return SKIN_REVISIONS.computeIfAbsent(image, key -> ++nextSkinRevision);
    }

    private final Thread owner = Thread.currentThread();
    private final TextureSlots textures;
    private final Map<UUID, Face> faces = new LinkedHashMap<>();
    private long nextPoll;
    private boolean closed;

    private static final class Face {
        final TextureSlots.Slot slot;
        /**
         * Holds the Source last published to the slot, paired with the pixels lease that backs it
         * until it is replaced or closed.
         */
        Source source;
        DecodedPixelCache.Lease pixels;
        /**
         * The last Source that threw, and the nanoTime before which it is not retried.
         */
        Source failed;
        long retryAfter;
        /**
         * Counter for slot offers, raised on every offer.
         */
        long revision;

        Face(TextureSlots.Slot slot) {
            this.slot = slot;
        }

        void close() {
            slot.close();
            if (pixels != null) {
                pixels.close();
                pixels = null;
            }
        }
    }

    public CbnPlayerFaces(TextureSlots textures) {
        this.textures = Objects.requireNonNull(textures);
    }

    public void visible(Set<UUID> ids) {
        checkThread();
        if (closed) return;
        // More than twelve ids is rejected before any slot changes.
        if (ids.size() > 12) {
            throw new IllegalArgumentException("Too many visible faces");
        }
        // Closes and removes faces whose ids left the set.
        faces.entrySet().removeIf(e -> {
            if (ids.contains(e.getKey())) return false;
            e.getValue().close();
            return true;
        });
        for (UUID id : ids) {
            faces.computeIfAbsent(id, key -> new Face(textures.register(
                    "player-" + key, 8, 8)));
        }
        // Clearing the throttle makes the tick below poll at once.
        nextPoll = 0;
        tick();
    }

    public void tick() {
        checkThread();
        // Throttled to one pass per 500 ms of System.nanoTime.
        if (closed || System.nanoTime() < nextPoll) return;
        nextPoll = System.nanoTime() + 500_000_000L;
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener connection = mc.getConnection();
        for (Map.Entry<UUID, Face> entry : faces.entrySet()) {
            PlayerInfo info = connection == null ? null :
                    connection.getPlayerInfo(entry.getKey());
            // Without player info, because there is no connection or the id is unknown, the
            // default skin for the id is used.
            PlayerSkin skin = info == null ? DefaultPlayerSkin.get(entry.getKey()) : info.getSkin();
            Identifier path = skin.body().texturePath();
            AbstractTexture texture = mc.getTextureManager().getTexture(path);
            // Only a DynamicTexture gives in-memory pixels; any other texture is decoded from its
            // resource file instead.
            NativeImage image = texture instanceof DynamicTexture dynamic ?
                    dynamic.getPixels() : null;
            // The hat layer is blended unless player info says to hide it.
            boolean hat = info == null || info.showHat();
            Face face = entry.getValue();
            // The hat choice is part of the cache name, so the two variants of one skin are cached
            // apart.
            String name = path + (hat ? "/hat" : "/bare");
            Source source = image == null
                    ? new Source(scope(mc.getResourceManager()), name, 0, null, path)
                    : new Source(DOWNLOADED, name, revision(image), image, null);
            // Skips an unchanged source, and a source that failed less than 5 s ago.
            if (source.equals(face.source) || source.equals(face.failed) &&
                    System.nanoTime() < face.retryAfter) {
                continue;
            }
            try {
                // A false return leaves failed as it is, and the unpublished source is tried again
                // on the next pass.
                if (publish(face, source, hat)) face.failed = null;
            } catch (Exception error) {
                // Logs only the first failure of a given source, so retries of the same source
                // stay quiet.
                boolean report = !source.equals(face.failed);
                face.failed = source;
                face.retryAfter = System.nanoTime() + 5_000_000_000L;
                Identifier fallback = DefaultPlayerSkin.get(entry.getKey()).body().texturePath();
                Source fallbackSource = new Source(scope(mc.getResourceManager()),
                        fallback + (hat ? "/hat" : "/bare"), 0, null, fallback);
                // Falls back to the default skin for the id unless that default is what failed; a
                // fallback failure is attached to the original error.
                if (!fallbackSource.equals(source)) {
                    try {
                        publish(face, fallbackSource, hat);
                    } catch (Exception unavailable) {
                        error.addSuppressed(unavailable);
                    }
                }
                if (report) {
                    LoggerFactory.getLogger("CBN").warn(
                            "Cannot decode player face {}; keeping default/previous face",
                            path, error);
                }
            }
        }
    }

    private static boolean publish(Face face, Source source, boolean hat) throws Exception {
        // Already showing this source counts as success.
        if (source.equals(face.source)) return true;
        // The lambda fills the cache's 8×8 target either from the in-memory image or from a
        // freshly read resource image, which is closed after decoding.
        DecodedPixelCache.Lease pixels = CACHE.acquire(
                source.scope, source.name, source.revision, 8, 8, target -> {
            if (source.image != null) {
                decode(source.image, hat, target);
            } else {
                try (NativeImage decoded = resource(source.resource)) {
                    decode(decoded, hat, target);
                }
            }
        });
        // Without a lease there is nothing to publish, and the previous face stays.
        if (pixels == null) return false;
        try {
            // 8 × 8 pixels × 4 bytes = 256 bytes.
            ByteBuffer rgba = ByteBuffer.allocate(8 * 8 * 4);
            pixels.copyTo(rgba);
            // If the slot declines the offer, finally closes the new lease and the old face stays.
            if (!face.slot.offer(++face.revision, rgba.flip())) return false;
            if (face.pixels != null) face.pixels.close();
            face.pixels = pixels;
            // Clearing the local hands the lease to the face, so finally does not close it.
            pixels = null;
            face.source = source;
            return true;
        } finally {
            if (pixels != null) pixels.close();
        }
    }

    private static void decode(NativeImage image, boolean hat, ByteBuffer rgba) {
        // Accepts 64-wide skins from 32 to 64 high.
        if (image.getWidth() != 64 || image.getHeight() < 32 || image.getHeight() > 64) {
            throw new IllegalArgumentException("Expected standard 64-pixel skin");
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The face is at (8..15, 8..15) and the hat layer at (40..47, 8..15); without the
                // hat, overlay is 0, so its alpha is 0 and the base shows through.
                int base = image.getPixel(8 + x, 8 + y);
                int overlay = hat ? image.getPixel(40 + x, 8 + y) : 0;
                int a = overlay >>> 24;
                // Writes bits 23–16, 15–8 and 7–0 as rounded blends by overlay alpha: alpha 128,
                // overlay 200 and base 100 give (25600 + 12700 + 127) / 255 = 150.
                for (int shift = 16; shift >= 0; shift -= 8) {
                    rgba.put((byte) (((overlay >>> shift & 0xff) * a +
                                    (base >>> shift & 0xff) * (255 - a) + 127) / 255));
                }
                // Output alpha is always opaque; the base pixel's alpha is ignored.
                rgba.put((byte) 0xff);
            }
        }
    }

    private static NativeImage resource(Identifier path) throws IOException {
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(path)) {
            // Reading one byte past the limit is how a file over 256 KiB is detected.
            byte[] png = stream.readNBytes(256 * 1024 + 1);
            ByteBuffer header = ByteBuffer.wrap(png);
            // Checks the PNG signature, the IHDR chunk type, width 64 and height 32..64 in the
            // big-endian header before decoding.
            if (png.length < 24 || png.length > 256 * 1024 ||
                    header.getLong(0) != 0x89504e470d0a1a0aL ||
                    header.getInt(12) != 0x49484452 ||
                    header.getInt(16) != 64 ||
                    header.getInt(20) < 32 || header.getInt(20) > 64) {
                throw new IOException("Invalid or oversized default skin PNG");
            }
            return NativeImage.read(new ByteArrayInputStream(png));
        }
    }

    private void checkThread() {
        // Instance state has no locking, so any other thread is refused.
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException("Use player faces on their creating game thread");
        }
    }

    @Override
    public void close() {
        checkThread();
        // Marked closed first, so later visible and tick calls do nothing.
        closed = true;
        faces.values().forEach(Face::close);
        faces.clear();
    }
}
