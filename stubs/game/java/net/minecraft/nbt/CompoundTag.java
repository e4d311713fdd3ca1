// Stand-in for the game's NBT compound, written from this project's calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> entries = new LinkedHashMap<>();

    public boolean isEmpty() { return entries.isEmpty(); }

    public Set<Map.Entry<String, Tag>> entrySet() { return entries.entrySet(); }

    public Tag get(String key) { return entries.get(key); }

    /**
     * Null values are stored here, unlike the game's put, which rejects null and returns the
     * replaced tag.
     */
    public void put(String key, Tag value) { entries.put(key, value); }

    public void putInt(String key, int value) { entries.put(key, new IntTag(value)); }

    public void putString(String key, String value) { entries.put(key, new StringTag(value)); }

    public void remove(String key) { entries.remove(key); }

    @Override public int sizeInBytes() {
        return 48 + entries.entrySet().stream().mapToInt(e -> 64 + 2 * e.getKey().length() + e.getValue().sizeInBytes()).sum();
    }

    @Override public boolean equals(Object other) { return other instanceof CompoundTag tag && entries.equals(tag.entries); }

    @Override public int hashCode() { return entries.hashCode(); }

    @Override public String toString() { return entries.toString(); }
}
