// Stand-in for the game's container menu, written from this project's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public abstract boolean stillValid(Player player);

    public int getStateId() { return stateId; }

    /** Counts a change the server made to the menu. */
    public int incrementStateId() { return ++stateId; }

    public ItemStack getCarried() { return carried; }

    public void setCarried(ItemStack stack) { carried = stack; }

    /** The menu closes: nothing stays carried. */
    public void removed(Player player) { carried = ItemStack.EMPTY; }
}
