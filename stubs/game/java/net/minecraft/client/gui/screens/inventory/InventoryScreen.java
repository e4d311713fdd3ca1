// Stand-in for the game's inventory screen, written from this project's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** Shows the player's inventory menu; closing it closes the menu. */
public class InventoryScreen extends Screen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.translatable("container.crafting"));
        this.player = player;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void removed() { player.closeContainer(); }
}
