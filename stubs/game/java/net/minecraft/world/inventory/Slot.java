// Stand-in for the game's menu slot, written from this project's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final int x;
    public final int y;
    public int index;
    private ItemStack item = ItemStack.EMPTY;

    /**
     * Keeps its stack itself; the game's slot reads a container.
     */
    public Slot(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() { return item; }

    public void set(ItemStack stack) { item = stack; }

    public boolean isActive() { return true; }

    public boolean mayPickup(Player player) { return true; }

    public boolean mayPlace(ItemStack stack) { return true; }

    public int getMaxStackSize() { return 99; }
}
