// Stand-in for the game's mouse handler, written from this project's calls.
package net.minecraft.client;

import com.melmetor.minecraft.CbnMouseReset;
import com.mojang.blaze3d.platform.Window;

import org.lwjgl.glfw.GLFW;

/** Carries what the project's CbnOverlayMouseMixin adds (CbnMouseReset), as the stand-in has no mixin loader. */
public class MouseHandler implements CbnMouseReset {
    private final Minecraft minecraft;
    private boolean grabbed;
    private boolean isLeftPressed, isMiddlePressed, isRightPressed;
    private double accumulatedDX, accumulatedDY;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public static double getScaledXPos(Window window, double x) { return x * window.getGuiScaledWidth() / window.getWidth(); }

    public static double getScaledYPos(Window window, double y) { return y * window.getGuiScaledHeight() / window.getHeight(); }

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

    @Override public void cbn$resetButtons() {
        isLeftPressed = false;
        isMiddlePressed = false;
        isRightPressed = false;
        accumulatedDX = 0.0;
        accumulatedDY = 0.0;
    }
}
