// Stand-in for the game's HUD, written from this project's calls.
package net.minecraft.client.gui;

public class Hud {
    /** Set while the player has hidden the HUD. */
    public boolean hidden;

    public boolean isHidden() { return hidden; }
}
