// Stand-in for the game's keyboard handler, written from this project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/** Takes the window's key and character events; the clipboard is the GLFW window's. */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public String getClipboard() {
        String text = GLFW.glfwGetClipboardString(minecraft.getWindow().handle());
        return text == null ? "" : text;
    }

    public void setClipboard(String text) { GLFW.glfwSetClipboardString(minecraft.getWindow().handle(), text); }

    /** A key pressed, repeated or released: to the open screen, or else to the key mappings. */
    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) return;
        boolean down = action != GLFW.GLFW_RELEASE;
        Screen screen = minecraft.gui.screen();
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(event.key());
        if (screen != null) {
            if (down) screen.keyPressed(event);
            else screen.keyReleased(event);
        } else if (action == GLFW.GLFW_PRESS) KeyMapping.click(key);
        // With a screen open the mappings see releases only.
        if (screen == null || !down) KeyMapping.set(key, down);
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (window == minecraft.getWindow().handle() && screen != null) screen.charTyped(event);
    }
}
