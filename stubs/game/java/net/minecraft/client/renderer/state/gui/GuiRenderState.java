// Stand-in for the game's GUI render state, written from this project's calls.
package net.minecraft.client.renderer.state.gui;

import com.melmetor.minecraft.CbnItemOpacity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** What a frame's GUI will draw, in submission order. */
public class GuiRenderState {
    public final List<Object> submitted = new ArrayList<>();

    public void addBlitToCurrentLayer(BlitRenderState blit) { submitted.add(blit); }

    public void addGlyphToCurrentLayer(GuiElementRenderState glyph) { submitted.add(glyph); }

    public void addPicturesInPictureState(PictureInPictureRenderState picture) { submitted.add(picture); }

    /** Carries what CbnGuiStateMixin injects at its head, as the stand-in has no mixin loader: an item it refuses is dropped. */
    public void addItem(GuiItemRenderState item) {
        if (CbnItemOpacity.capture(item)) submitted.add(item);
    }
}
