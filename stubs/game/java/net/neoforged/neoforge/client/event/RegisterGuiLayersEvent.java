// Stand-in for NeoForge's GUI layer registration event, written from this project's calls.
package net.neoforged.neoforge.client.event;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Posted on each mod's bus once; the GUI draws the layers in the order of the given map. */
public class RegisterGuiLayersEvent extends Event {
    private final Map<Identifier, GuiLayer> layers;

    public RegisterGuiLayersEvent(Map<Identifier, GuiLayer> layers) { this.layers = layers; }

    public void registerAboveAll(Identifier id, GuiLayer layer) { layers.put(id, layer); }

    public Map<Identifier, GuiLayer> layers() { return layers; }
}
