/*
 * Takes over the local player's own inventory menu for a custom menu session limited to pickup
 * actions. It later either closes the menu, hands it to the vanilla inventory screen, or releases
 * it. Construction accepts only survival or adventure mode with the plain 46-slot inventory menu
 * open and every slot inside a 176 by 166 area. finish closes the container. fallback marks the
 * menu transferred and opens InventoryScreen. close releases, and unless the menu was transferred
 * it sends a close packet (when finish has not run) and removes the menu. Every public call must
 * come from the constructing thread.
 */
package com.melmetor.minecraft;

import com.melmetor.core.MenuActions;

import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.GameType;

/** Exclusively owns or hands off a real server-authoritative player inventory menu. */
public final class CbnInventoryOwner implements AutoCloseable {
    private final Minecraft mc = Minecraft.getInstance();
    private final Thread thread = Thread.currentThread();
    private final LocalPlayer player = mc.player;
    private final InventoryMenu menu;
    private final CbnMenuSession session;
    private boolean closing;
    private boolean transferred;
    private boolean released;

    public CbnInventoryOwner(BooleanSupplier active) {
        // containerMenu must be the inventory menu itself, so no other container is open; the
        // exact class check rejects subclasses.
        if (player == null || !supportedMode() || player.containerMenu != player.inventoryMenu
                || player.inventoryMenu.getClass() != InventoryMenu.class
                || player.inventoryMenu.slots.size() != 46)
            throw new IllegalStateException("Requires an ordinary survival/adventure player inventory");
        menu = player.inventoryMenu;
        session = new CbnMenuSession(menu, active, Set.of(MenuActions.Kind.PICKUP));
        // Each slot's 18-unit box must fit: x=158 ends at 176 and passes, x=160 ends at 178 and
        // fails. The session already exists, so it is closed before throwing.
        for (Slot slot : menu.slots) if (slot.x < 0 || slot.y < 0 || slot.x + 18 > 176 || slot.y + 18 > 166) {
            session.close();
            throw new IllegalStateException("Inventory slots outside the supported layout");
        }
    }

    public CbnMenuSession session() { check(); if (released) throw new IllegalStateException("Inventory released"); return session; }
    public InventoryMenu menu() { check(); return menu; }
    public boolean valid() { check(); return !released && mc.player == player && player.containerMenu == menu
            && player.isAlive() && !player.isRemoved() && supportedMode(); }

    private boolean supportedMode() {
        return mc.gameMode != null && (mc.gameMode.getPlayerMode() == GameType.SURVIVAL
                || mc.gameMode.getPlayerMode() == GameType.ADVENTURE);
    }

    public void finish() {
        check();
        // Idempotent, and skipped after close.
        if (released || closing) return;
        closing = true;
        session.close();
        // The container is closed only if the player still has this menu open, so another screen's
        // menu is left alone.
        if (mc.player == player && player.containerMenu == menu) player.closeContainer();
    }

    public void fallback() {
        check();
        // A menu that is no longer valid cannot be handed to InventoryScreen, so it is finished
        // instead.
        if (!valid()) { finish(); return; }
        transferred = true;
        session.close();
        mc.gui.setScreen(new InventoryScreen(player));
    }

    @Override public void close() {
        check();
        if (released) return;
        released = true;
        session.close();
        // After fallback the vanilla screen owns the menu, so close leaves it untouched.
        if (!transferred && mc.player == player) {
            // The packet is skipped after finish, whose closeContainer call has already run, and
            // when the connection has changed.
            if (!closing && player.containerMenu == menu && mc.getConnection() == player.connection)
                player.connection.send(new ServerboundContainerClosePacket(menu.containerId));
            menu.removed(player);
        }
    }

    private void check() { if (Thread.currentThread() != thread)
        throw new IllegalStateException("Inventory owner belongs to game thread"); }
}
