// Stand-in for the game's built-in registries, written from this project's calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Start with the display entities the game always has; content is added with Registry.register. */
public final class BuiltInRegistries {
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();
    public static final Registry<Item> ITEM = new MappedRegistry<>();
    public static final Registry<Block> BLOCK = new MappedRegistry<>();

    static {
        // Only these two come built in, unlike the game's full registries.
        Registry.register(ENTITY_TYPE, Identifier.withDefaultNamespace("block_display"), new EntityType<>(Display.BlockDisplay::new));
        Registry.register(ENTITY_TYPE, Identifier.withDefaultNamespace("item_display"), new EntityType<>(Display.ItemDisplay::new));
    }

    private BuiltInRegistries() {
    }
}
