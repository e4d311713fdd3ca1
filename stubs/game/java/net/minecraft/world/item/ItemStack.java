// Stand-in for the game's item stack, written from this project's calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

/** A count of an item with its data components; no item or no count is empty. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, new CompoundTag());
    /** Reads {id:"ns:path", count:n, components:{...}}. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof CompoundTag tag)) return DataResult.error("Not a compound: " + input);
            Tag id = tag.get("id"), count = tag.get("count");
            Item item = id == null || id.asString().isEmpty() ? null
                    : BuiltInRegistries.ITEM.getOptional(Identifier.parse(id.asString().get())).orElse(null);
            if (item == null) return DataResult.error("Unknown item: " + id);
            CompoundTag components = tag.get("components") instanceof CompoundTag c ? c : new CompoundTag();
            return DataResult.success(new ItemStack(item, count == null ? 1 : count.asNumber().orElse(1).intValue(), components));
        }
    };
    private final Item item;
    private final int count;
    private final CompoundTag components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item == null ? null : item.asItem(), count, new CompoundTag()); }

    private ItemStack(Item item, int count, CompoundTag components) {
        this.item = item;
        this.count = item == null ? 0 : count;
        this.components = components;
    }

    /**
     * No air check here; the game also counts a stack of air as empty.
     */
    public boolean isEmpty() { return item == null || count <= 0; }

    public Item getItem() { return item; }

    public int getCount() { return count; }

    /** The item's translated name, item.<namespace>.<path>. */
    public Component getHoverName() {
        Identifier id = BuiltInRegistries.ITEM.getKey(item);
        return Component.translatable(id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath());
    }

    /**
     * The copy shares the components tag with this stack, unlike the game's copy, which copies
     * them.
     */
    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.isEmpty() && b.isEmpty() || a.item == b.item && a.count == b.count && Objects.equals(a.components, b.components);
    }
}
