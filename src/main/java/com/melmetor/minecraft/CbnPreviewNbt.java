/*
 * Turns preview SNBT text into a CompoundTag after PreviewOptions.validateNbtText has checked the
 * text. The parsed tree is then walked recursively, throwing IllegalArgumentException at the first
 * rule broken. Blank text gives an empty compound, and a parser error is rethrown as
 * IllegalArgumentException with the parser's message.
 */
package com.melmetor.minecraft;

import com.melmetor.core.PreviewOptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CollectionTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;

/// Parses preview SNBT and rejects oversized or deeply nested data, book contents,
/// passenger entities and out-of-range numbers.
public final class CbnPreviewNbt {
    private CbnPreviewNbt() {}

    public static CompoundTag parse(String text) {
        PreviewOptions.validateNbtText(text);
        if (text.isBlank()) return new CompoundTag();
        try {
            CompoundTag tag = TagParser.parseCompoundFully(text);
            // The one-element array is a counter shared by the whole recursion, so the 256-tag
            // limit covers the entire tree rather than each branch.
            validate(tag, 0, new int[1]);
            return tag;
        } catch (CommandSyntaxException ex) {
            throw new IllegalArgumentException("Invalid SNBT: " + ex.getMessage());
        }
    }

    private static void validate(Tag tag, int depth, int[] count) {
        // The root is depth 0, so trees up to 17 levels deep pass. The count is incremented before
        // the comparison, so the 257th tag visited fails.
        if (depth > 16 || ++count[0] > 256 || tag.sizeInBytes() > 32_768) {
            throw new IllegalArgumentException("NBT complexity limit exceeded");
        }
        if (tag instanceof CompoundTag compound) {
            for (Map.Entry<String, Tag> entry : compound.entrySet()) {
                // Lower-casing with Locale.ROOT rejects variants such as "Pages". endsWith also
                // catches namespaced keys like "minecraft:written_book_content".
                String key = entry.getKey().toLowerCase(Locale.ROOT);
                if (key.equals("pages") || key.equals("filtered_pages") || key.endsWith("writable_book_content") || key.endsWith("written_book_content")) {
                    throw new IllegalArgumentException("Book and quill contents are not allowed in previews");
                }
                if (key.equals("passengers")) {
                    throw new IllegalArgumentException("Nested passenger entities are not allowed in previews");
                }
                validate(entry.getValue(), depth + 1, count);
            }
        } else if (tag instanceof CollectionTag list) {
            // The size is checked before any element is visited.
            if (list.size() > 64) throw new IllegalArgumentException("NBT lists/arrays limited to 64 entries");
            for (int i = 0; i < list.size(); i++) validate(list.get(i), depth + 1, count);
        } else if (tag.asString().isPresent() && tag.asString().get().length() > 1024) {
            throw new IllegalArgumentException("NBT string too long");
        }
        // Runs for every tag after the branches above. Float and double tags beyond 10,000,000 in
        // magnitude fail, as do NaN and infinity. Integer tags of any size pass, so 1.0E8d is
        // rejected but 100000000L is not.
        var number = tag.asNumber();
        if (number.isPresent() && (!Double.isFinite(number.get().doubleValue())
            || (tag instanceof FloatTag || tag instanceof DoubleTag) && Math.abs(number.get().doubleValue()) > 10_000_000)) {
            throw new IllegalArgumentException("NBT numeric value outside preview limits");
        }
    }
}
