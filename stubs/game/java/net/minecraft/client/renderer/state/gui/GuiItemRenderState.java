// Stand-in for the game's GUI item state, written from this project's calls.
package net.minecraft.client.renderer.state.gui;

import com.melmetor.core.RoundedItemMesh;
import com.melmetor.minecraft.CbnOpacityState;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;

/**
 * One 16x16 item at (x, y) under its pose. Carries what the project's CbnGuiItemStateMixin adds (CbnOpacityState),
 * as the stand-in has no mixin loader.
 */
public class GuiItemRenderState implements CbnOpacityState {
    private int cbn$opacityTint = -1;
    private RoundedItemMesh cbn$roundedMesh;
    private final Matrix3x2f pose;
    private final int x;
    private final int y;
    private final ScreenRectangle scissorArea;
    private final ScreenRectangle oversizedItemBounds;

    public GuiItemRenderState(Matrix3x2f pose, int x, int y, ScreenRectangle scissorArea, ScreenRectangle oversizedItemBounds) {
        this.pose = pose;
        this.x = x;
        this.y = y;
        this.scissorArea = scissorArea;
        this.oversizedItemBounds = oversizedItemBounds;
    }

    public Matrix3x2f pose() { return pose; }

    public int x() { return x; }

    public int y() { return y; }

    public ScreenRectangle scissorArea() { return scissorArea; }

    public ScreenRectangle oversizedItemBounds() { return oversizedItemBounds; }

    public ScreenRectangle bounds() { return new ScreenRectangle(x, y, 16, 16); }

    @Override public int cbn$opacityTint() { return cbn$opacityTint; }

    @Override public void cbn$opacityTint(int value) { cbn$opacityTint = value; }

    @Override public RoundedItemMesh cbn$roundedMesh() { return cbn$roundedMesh; }

    @Override public void cbn$roundedMesh(RoundedItemMesh value) { cbn$roundedMesh = value; }
}
