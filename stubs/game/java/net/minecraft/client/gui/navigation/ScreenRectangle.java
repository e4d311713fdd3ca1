// Stand-in for the game's screen rectangle, written from this project's calls.
package net.minecraft.client.gui.navigation;

public record ScreenRectangle(int left, int top, int width, int height) {
}
