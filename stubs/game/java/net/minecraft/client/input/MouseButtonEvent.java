// Stand-in for the game's mouse button event, written from this project's calls.
package net.minecraft.client.input;

/** A button event at GUI coordinates. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() { return buttonInfo.button(); }

    @Override public int modifiers() { return buttonInfo.modifiers(); }
}
