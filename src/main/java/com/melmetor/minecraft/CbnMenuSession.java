/*
 * Mirrors the player's open native container menu as snapshots and forwards approved click
 * requests to the game. refresh first checks that the session is still live and closes it for good
 * if it is not. It then builds per-slot summaries and compares each stack with copies kept from
 * the last refresh to work out the changed flag passed to MenuActions.publish. submit refreshes,
 * asks MenuActions.approve with a nanosecond timestamp, and only then sends the input. A runtime
 * failure in either path closes the session, and every call must come from the creating thread.
 */
package com.melmetor.minecraft;

import com.melmetor.core.MenuActions;
import com.melmetor.core.MenuSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class CbnMenuSession implements AutoCloseable {
    private final Thread owner = Thread.currentThread();
    private final Minecraft minecraft = Minecraft.getInstance();
    private final LocalPlayer player;
    private final AbstractContainerMenu menu;
    private final BooleanSupplier active;
    private final MenuActions actions;
    /**
     * Copies of each slot's stack from the last successful refresh, indexed by slot number, which
     * serve as the baseline for change detection.
     */
    private final List<ItemStack> copies = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private boolean closed;

    public CbnMenuSession(AbstractContainerMenu menu, BooleanSupplier active, Set<MenuActions.Kind> allowed) {
        player = Objects.requireNonNull(minecraft.player, "Join a world first");
        this.menu = Objects.requireNonNull(menu); this.active = Objects.requireNonNull(active);
        // The session can only start on the menu that is currently the player's open container.
        actions = new MenuActions(allowed); if (player.containerMenu != menu) throw new IllegalArgumentException("Menu is not the player's active native menu");
    }

    public MenuSnapshot refresh() {
        // A lost player, a switched or invalid menu, death or an inactive supplier all close the
        // session permanently, so callers must open a new one.
        check(); if (closed || minecraft.player != player || player.containerMenu != menu || !player.isAlive() || !active.getAsBoolean() || !menu.stillValid(player)) {
            close(); throw new IllegalStateException("Menu session no longer active");
        }
        if (menu.slots.size() > 256) { close(); throw new IllegalArgumentException("Menu exceeds slot budget; use native fallback"); }
        try {
            ArrayList<MenuSnapshot.Slot> slots = new ArrayList<>(menu.slots.size());
            boolean changed = copies.size() != menu.slots.size() || !ItemStack.matches(carried, menu.getCarried());
            ArrayList<ItemStack> next = new ArrayList<>(menu.slots.size());
            for (int i = 0; i < menu.slots.size(); ++i) {
                // Snapshots use the list position as the slot id, so this requires each slot's own
                // index to equal its position.
                Slot slot = menu.slots.get(i); if (slot.index != i) throw new IllegalArgumentException("Unsupported native slot indices");
                ItemStack stack = slot.getItem(); boolean different = i >= copies.size() || !ItemStack.matches(copies.get(i), stack);
                // Only stacks that differ are copied again, and unchanged slots keep their
                // previous copy.
                changed |= different; next.add(different ? stack.copy() : copies.get(i));
                // mayPlace is reported as true only when the cursor holds something that this slot
                // accepts.
                slots.add(new MenuSnapshot.Slot(i, slot.x, slot.y, slot.isActive(), slot.mayPickup(player),
                        !menu.getCarried().isEmpty() && slot.mayPlace(menu.getCarried()), slot.getMaxStackSize(), summary(stack)));
            }
            MenuSnapshot snapshot = actions.publish(menu.containerId, menu.getStateId(), slots, summary(menu.getCarried()), changed);
            // The baseline is replaced only after publish returns, so the next refresh compares
            // against what was last published.
            copies.clear(); copies.addAll(next); carried = menu.getCarried().copy(); return snapshot;
        } catch (RuntimeException ex) { close(); throw ex; }
    }

    /**
     * Refreshes first so that the index is checked against the current slot count; the returned
     * copy keeps callers from altering the stored baseline.
     */
    public ItemStack stack(int index) { refresh(); if (index < 0 || index >= copies.size()) throw new IllegalArgumentException("Invalid slot");
        return copies.get(index).copy(); }

    public MenuActions.Result submit(MenuActions.Request request) {
        // A closed session reports CLOSED, but refresh can still throw here if the menu stopped
        // being active.
        check(); if (closed) return MenuActions.Result.CLOSED; refresh();
        if (minecraft.gameMode == null || minecraft.gameMode.isSpectator() || !minecraft.isWindowActive()) return MenuActions.Result.INACTIVE;
        MenuActions.Result result = actions.approve(request, System.nanoTime()); if (result != MenuActions.Result.APPROVED) return result;
        // The request kind's name must match a ContainerInput constant, and a mismatch throws
        // inside the try, which closes the session.
        try { minecraft.gameMode.handleContainerInput(menu.containerId, request.slot(), request.button(),
                ContainerInput.valueOf(request.kind().name()), player); return result; }
        catch (RuntimeException ex) { close(); throw ex; }
    }

    private static MenuSnapshot.Stack summary(ItemStack stack) {
        if (stack.isEmpty()) return MenuSnapshot.Stack.EMPTY;
        // The label defaults to the item's registry id.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), label = id;
        // The hover name replaces the label only when it converts within the text limits and its
        // plain text is at most 256 characters; a rejection from the conversion keeps the id.
        try { String text = CbnMinecraftText.convert(stack.getHoverName()).plainText(); if (text.length() <= 256) label = text; } catch (IllegalArgumentException expected) { }
        return new MenuSnapshot.Stack(id, stack.getCount(), label);
    }
    private void check() { if (Thread.currentThread() != owner) throw new IllegalStateException("Menu session belongs to the game thread"); }
    /**
     * Closing is idempotent; it closes the action gate and drops the stored copies.
     */
    @Override public void close() { check(); if (closed) return; closed = true; actions.close(); copies.clear(); carried = ItemStack.EMPTY; }
}
