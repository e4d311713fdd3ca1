// Stand-in for the game's input-with-modifiers type, written from this project's calls.
package net.minecraft.client.input;

public interface InputWithModifiers {
    /** GLFW modifier bits. */
    int modifiers();
}
