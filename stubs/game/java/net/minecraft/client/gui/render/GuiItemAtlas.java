// Stand-in for the game's GUI item atlas, written from this project's calls.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuTextureView;

public class GuiItemAtlas {
    /** Where one item's picture lies in the atlas. */
    public interface SlotView {
        GpuTextureView textureView();

        float u0();

        float u1();

        float v0();

        float v1();
    }
}
