// Stand-in for the game's block state model, written from this project's calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.sprite.Material;

public interface BlockStateModel {
    Material.Baked particleMaterial();
}
