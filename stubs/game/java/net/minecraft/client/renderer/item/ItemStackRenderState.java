// Stand-in for the game's item render state, written from this project's calls.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

public class ItemStackRenderState {
    final List<Material.Baked> layers = new ArrayList<>();

    public void clear() { layers.clear(); }

    /** One of the model's layers, or null for an empty model. */
    public Material.Baked pickParticleMaterial(RandomSource random) {
        return layers.isEmpty() ? null : layers.get(random.nextInt(layers.size()));
    }
}
