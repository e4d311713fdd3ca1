// Stand-in for the game's text colour, written from this project's calls.
package net.minecraft.network.chat;

public record TextColor(int value) {
    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xffffff); }

    public int getValue() { return value; }
}
