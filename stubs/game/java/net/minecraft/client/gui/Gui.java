// Stand-in for the game's GUI holder, written from this project's calls.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.gui.GuiLayer;

public class Gui {
    public final Hud hud = new Hud();
    /** The GUI layers the mods registered, drawn in this order under the screen. */
    public final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();
    private final Minecraft minecraft;
    private Screen screen;
    private Object overlay;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }

    /** The loading overlay shown over everything, or null. */
    public Object overlay() { return overlay; }

    public void setOverlay(Object overlay) { this.overlay = overlay; }

    /** Removes the open screen, then lays out the new one; with none, a world takes the cursor back. */
    public void setScreen(Screen next) {
        Screen old = screen;
        screen = next;
        if (old != null && old != next) old.removed();
        if (next == null) {
            if (minecraft.level != null) minecraft.mouseHandler.grabMouse();
            return;
        }
        minecraft.mouseHandler.releaseMouse();
        next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
    }

    /** Draws the GUI layers, then the open screen with the cursor where the mouse handler has it. */
    public void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        layers.values().forEach(layer -> layer.render(graphics, deltaTracker));
        if (screen != null)
            screen.extractRenderState(graphics, (int) minecraft.mouseHandler.guiX(), (int) minecraft.mouseHandler.guiY(), minecraft.partialTick);
    }
}
