// Stand-in for the game's sprite material, written from this project's calls.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class Material {
    /** A material resolved to its sprite. */
    public interface Baked {
        TextureAtlasSprite sprite();
    }
}
