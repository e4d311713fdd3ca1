// Stand-in for the game's overlay texture, written from this project's calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** Packed overlay coordinates meaning no hurt or white flash. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
