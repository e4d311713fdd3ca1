// Stand-in for the game's player inventory menu, written from this project's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

/**
 * The 46 slots of the 176x166 inventory: crafting result and 2x2 grid, four armour slots, 27 storage slots,
 * the hotbar and the offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0);
        addSlot(new Slot(154, 28));
        for (int i = 0; i < 4; i++) addSlot(new Slot(98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) addSlot(new Slot(8, 8 + i * 18));
        for (int i = 0; i < 27; i++) addSlot(new Slot(8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(8 + i * 18, 142));
        addSlot(new Slot(77, 62));
    }

    @Override public boolean stillValid(Player player) { return true; }
}
