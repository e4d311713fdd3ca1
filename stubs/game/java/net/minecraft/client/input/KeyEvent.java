// Stand-in for the game's key event, written from this project's calls.
package net.minecraft.client.input;

/** GLFW key code, scancode and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
}
