/*
 * Draws an item with a given opacity by installing a thread-local scope around one graphics.item
 * call. capture reads that scope to tag each item render state with the tint and optional rounded
 * mask. Fully opaque unmasked items bypass the scope entirely. Scopes nest by restoring the
 * previous one afterwards. The two static counters are only incremented and read through their
 * accessors.
 */
package com.melmetor.minecraft;

import com.melmetor.core.NativeOpacity;
import com.melmetor.core.RoundedItemMesh;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.world.item.ItemStack;

/**
 * Scoped item translucency.
 *
 * For the duration of one synchronous item() call, captured item render states are tagged with
 * the scope's opacity tint and optional rounded mask mesh.
 */
public final class CbnItemOpacity {
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();
    private static long compositeCount;
    private static long roundedCount;

    private static final class Scope {
        final int tint;
        final RoundedItemMesh mesh;
        boolean accepted;

        Scope(int tint, RoundedItemMesh mesh) {
            this.tint = tint;
            this.mesh = mesh;
        }
    }

    private CbnItemOpacity() {}

    public static boolean item(GuiGraphicsExtractor graphics, ItemStack stack, double opacity) {
        return item(graphics, stack, opacity, null);
    }

    public static boolean item(
            GuiGraphicsExtractor graphics,
            ItemStack stack,
            double opacity,
            RoundedItemMesh mesh) {
        // A tint of 0 is treated as fully transparent: nothing is drawn and false is returned.
        int tint = NativeOpacity.tint(opacity);
        if (tint == 0) return false;
        // An all-ones tint with no mask is drawn directly, since tagging would change nothing.
        if (tint == 0xffff_ffff && mesh == null) {
            graphics.item(stack, 0, 0);
            return true;
        }

        Scope previous = ACTIVE.get();
        Scope scope = new Scope(tint, mesh);
        ACTIVE.set(scope);
        try {
            graphics.item(stack, 0, 0);
            // True only if capture tagged at least one state; if every captured state was
            // oversized, this is false.
            return scope.accepted;
        } finally {
            // The previous scope is restored, or the slot is cleared, so an outer item call keeps
            // its own tint.
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }

    public static boolean capture(GuiItemRenderState state) {
        Scope scope = ACTIVE.get();
        // Outside any scope, states pass through untouched.
        if (scope == null) return true;
        // Oversized item renders are not tagged.
        if (state.oversizedItemBounds() != null) return false;
        // Casting through Object requires the render-state class to implement CbnOpacityState at
        // runtime.
        CbnOpacityState tagged = (CbnOpacityState) (Object) state;
        tagged.cbn$opacityTint(scope.tint);
        tagged.cbn$roundedMesh(scope.mesh);
        scope.accepted = true;
        return true;
    }

    public static void composited() { compositeCount++; }
    public static long compositeCount() { return compositeCount; }
    public static void rounded() { roundedCount++; }
    public static long roundedCount() { return roundedCount; }
}
