// Stand-in for the game's GUI render state, written from this project's calls.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** What a frame's GUI will draw, in submission order. */
public class GuiRenderState {
    public final List<Object> submitted = new ArrayList<>();

    public void addBlitToCurrentLayer(BlitRenderState blit) { submitted.add(blit); }

    public void addGlyphToCurrentLayer(GuiElementRenderState glyph) { submitted.add(glyph); }

    public void addPicturesInPictureState(PictureInPictureRenderState picture) { submitted.add(picture); }

    public void addItem(GuiItemRenderState item) { submitted.add(item); }
}
