// Stand-in for the game's font, written from this project's calls.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;
}
