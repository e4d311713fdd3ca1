// Stand-in for the game's keyboard handler, written from this project's calls.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

/** The clipboard is the GLFW window's. */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public String getClipboard() {
        String text = GLFW.glfwGetClipboardString(minecraft.getWindow().handle());
        return text == null ? "" : text;
    }

    public void setClipboard(String text) { GLFW.glfwSetClipboardString(minecraft.getWindow().handle(), text); }
}
