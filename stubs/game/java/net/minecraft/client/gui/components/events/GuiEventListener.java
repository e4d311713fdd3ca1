// Stand-in for the game's GUI input listener, written from this project's calls.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** Each handler returns whether it used the event. */
public interface GuiEventListener {
    default void mouseMoved(double x, double y) { }

    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) { return false; }

    default boolean mouseReleased(MouseButtonEvent event) { return false; }

    default boolean mouseDragged(MouseButtonEvent event, double dx, double dy) { return false; }

    default boolean mouseScrolled(double x, double y, double dx, double dy) { return false; }

    default boolean keyPressed(KeyEvent event) { return false; }

    default boolean keyReleased(KeyEvent event) { return false; }

    default boolean charTyped(CharacterEvent event) { return false; }
}
