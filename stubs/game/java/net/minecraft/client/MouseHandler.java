// Stand-in for the game's mouse handler, written from this project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

/** Takes the window's cursor events (window pixels) and hands them to the open screen in GUI coordinates. */
public class MouseHandler {
    private final Minecraft minecraft;
    private boolean grabbed;
    private boolean isLeftPressed, isMiddlePressed, isRightPressed;
    private double xpos, ypos, accumulatedDX, accumulatedDY;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public static double getScaledXPos(Window window, double x) { return x * window.getGuiScaledWidth() / window.getWidth(); }

    public static double getScaledYPos(Window window, double y) { return y * window.getGuiScaledHeight() / window.getHeight(); }

    /** The cursor in GUI coordinates. */
    public double guiX() { return getScaledXPos(minecraft.getWindow(), xpos); }

    public double guiY() { return getScaledYPos(minecraft.getWindow(), ypos); }

    public boolean isMouseGrabbed() { return grabbed; }

    /** Hides and captures the cursor, only while the window has focus. */
    public void grabMouse() {
        if (!minecraft.isWindowActive() || grabbed) return;
        grabbed = true;
        GLFW.glfwSetInputMode(minecraft.getWindow().handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_DISABLED);
    }

    public void releaseMouse() {
        grabbed = false;
        GLFW.glfwSetInputMode(minecraft.getWindow().handle(), GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
    }

    /** A press or release at the cursor; a screen is given it, otherwise the held buttons are kept. */
    public void onButton(long window, MouseButtonInfo info, int action) {
        if (window != minecraft.getWindow().handle()) return;
        boolean down = action == GLFW.GLFW_PRESS;
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            MouseButtonEvent event = new MouseButtonEvent(guiX(), guiY(), info);
            if (down) screen.mouseClicked(event, false);
            else screen.mouseReleased(event);
            return;
        }
        switch (info.button()) {
            case GLFW.GLFW_MOUSE_BUTTON_LEFT -> isLeftPressed = down;
            case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> isRightPressed = down;
            case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> isMiddlePressed = down;
            default -> { }
        }
    }

    /** The cursor moved to (x, y); while grabbed the movement turns the player, otherwise a screen sees it. */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) return;
        if (grabbed) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.mouseMoved(guiX(), guiY());
    }

    /**
     * With no screen open, the scroll is dropped; the game then moves the selected hotbar slot.
     */
    public void onScroll(long window, double dx, double dy) {
        Screen screen = minecraft.gui.screen();
        if (window == minecraft.getWindow().handle() && screen != null)
            screen.mouseScrolled(guiX(), guiY(), dx, dy);
    }
}
