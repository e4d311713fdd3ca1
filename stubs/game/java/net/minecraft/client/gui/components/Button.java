// Stand-in for the game's button widget, written from this project's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * Keeps no position or size, so clicks never press it, unlike the game's button.
 */
public class Button implements GuiEventListener {
    private final Component message;
    private final Consumer<Button> onPress;

    public Button(Component message, Consumer<Button> onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public Component getMessage() { return message; }

    public void onPress(InputWithModifiers input) { onPress.accept(this); }
}
