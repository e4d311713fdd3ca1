// Stand-in for the game's block entity render state, written from this project's calls.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    /** Packed block and sky light. */
    public int lightCoords;
}
