// Stand-in for the game's block state models, written from this project's calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/** A block's model is textured block/<path> of its own namespace. */
public class BlockStateModelSet {
    public BlockStateModel get(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        TextureAtlasSprite sprite = new TextureAtlasSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()));
        return () -> () -> sprite;
    }
}
