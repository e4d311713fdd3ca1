// Stand-in for the game's GUI item state, written from this project's calls.
package net.minecraft.client.renderer.state.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;

/** One 16x16 item at (x, y) under its pose; its name says which item and how many. */
public class GuiItemRenderState {
    private final String name;
    private final Matrix3x2f pose;
    private final int x;
    private final int y;
    private final ScreenRectangle scissorArea;
    private final ScreenRectangle oversizedItemBounds;

    public GuiItemRenderState(String name, Matrix3x2f pose, int x, int y, ScreenRectangle scissorArea, ScreenRectangle oversizedItemBounds) {
        this.name = name;
        this.pose = pose;
        this.x = x;
        this.y = y;
        this.scissorArea = scissorArea;
        this.oversizedItemBounds = oversizedItemBounds;
    }

    public String name() { return name; }

    public Matrix3x2f pose() { return pose; }

    public int x() { return x; }

    public int y() { return y; }

    public ScreenRectangle scissorArea() { return scissorArea; }

    public ScreenRectangle oversizedItemBounds() { return oversizedItemBounds; }

    /**
     * Ignores the pose; the game's transforms this box by it.
     */
    public ScreenRectangle bounds() { return new ScreenRectangle(x, y, 16, 16); }
}
