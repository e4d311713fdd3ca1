// Stand-in for the game's GUI renderer, written from this project's calls.
package net.minecraft.client.gui.render;

/** Draws a frame's GUI render state; the stand-in's frames are painted by GuiGraphicsExtractor. */
public class GuiRenderer {
}
