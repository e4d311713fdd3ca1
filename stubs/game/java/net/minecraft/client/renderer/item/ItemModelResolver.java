// Stand-in for the game's item model resolver, written from this project's calls.
package net.minecraft.client.renderer.item;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An item's model is one layer textured item/<path> of its own namespace. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level,
                                 LivingEntity entity, int seed) {
        state.clear();
        if (stack.isEmpty()) return;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        TextureAtlasSprite sprite = new TextureAtlasSprite(Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath()));
        state.layers.add(() -> sprite);
    }
}
