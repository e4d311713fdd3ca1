// Stand-in for the game's mouse button description, written from this project's calls.
package net.minecraft.client.input;

/** GLFW button and modifier bits. */
public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
}
