/*
 * Converts a chat Component into a MinecraftText document. Before anything is emitted, Budget
 * walks the whole tree and rejects input that is too deep, has too many nodes or characters,
 * contains a cycle, or uses content other than literal or translatable text. Only then is the
 * component visited, and each styled segment is appended as legacy text with its converted style,
 * up to 512 segments.
 */
package com.melmetor.minecraft;

import com.melmetor.core.MinecraftText;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class CbnMinecraftText {
    private CbnMinecraftText() { }
    public static MinecraftText.Document convert(Component component) {
        Objects.requireNonNull(component); new Budget().check(component, 0); MinecraftText.Builder builder = new MinecraftText.Builder();
        // A single-element array, because the lambda cannot assign to a captured local counter.
        int[] visits = {0};
        component.visit((style, text) -> { if (++visits[0] > 512) throw new IllegalArgumentException("Too many component segments");
            // Returning empty tells the visitor to keep going through the remaining segments.
            builder.append(MinecraftText.legacy(text, convert(style), false)); return Optional.empty(); }, Style.EMPTY);
        return builder.build();
    }
    private static MinecraftText.Style convert(Style style) {
        // A missing color stays null, and any other color is passed on as its RGB value.
        return new MinecraftText.Style(style.getColor() == null ? null : style.getColor().getValue(), style.isBold(), style.isItalic(),
                style.isUnderlined(), style.isStrikethrough(), style.isObfuscated());
    }

    private static final class Budget {
        /**
         * Holds only the components on the current recursion path, compared by identity and
         * removed in finally, so a child shared between two branches passes while a component that
         * contains itself fails.
         */
        private final Set<Component> path = Collections.newSetFromMap(new IdentityHashMap<>());
        private int nodes, chars;
        private void text(String text) { if (text == null) return;
            // Compares against the remaining allowance rather than adding first, which keeps the
            // sum from overflowing; e.g. with chars=8000 a 200-character string fails because 200
            // > 192.
            if (text.length() > 8192 - chars) throw new IllegalArgumentException("Component input exceeds limit");
            chars += text.length(); }
        private void check(Component component, int depth) {
            // The root is at depth 0, so up to 33 nested levels are accepted.
            if (depth > 32 || ++nodes > 512 || !path.add(component)) throw new IllegalArgumentException("Component nesting/cycle limit");
            try {
                ComponentContents content = component.getContents();
                if (content instanceof PlainTextContents literal) text(literal.text());
                else if (content instanceof TranslatableContents translated) {
                    text(translated.getKey()); text(translated.getFallback());
                    // The resolved translation counts too, with the fallback or the key itself
                    // used as the default.
                    text(Language.getInstance().getOrDefault(translated.getKey(), translated.getFallback() == null ? translated.getKey() : translated.getFallback()));
                    // At most 32 arguments are accepted; components recurse, numbers, booleans and
                    // null are counted by their string form, and any other type is rejected.
                    Object[] args = translated.getArgs(); if (args.length > 32) throw new IllegalArgumentException("Too many translation arguments");
                    for (Object arg : args) {
                        if (arg instanceof Component child) check(child, depth + 1);
                        else if (arg == null || arg instanceof Boolean || arg instanceof Byte || arg instanceof Short || arg instanceof Integer ||
                                arg instanceof Long || arg instanceof Float || arg instanceof Double) text(String.valueOf(arg));
                        else if (arg instanceof String value) text(value); else throw new IllegalArgumentException("Unsupported translation argument");
                    }
                } else throw new IllegalArgumentException("Resolve dynamic component content in the host first");
                // The sibling count is checked against the nodes left before recursing, e.g. with
                // 500 nodes used, 13 siblings exceed the 12 remaining.
                List<Component> siblings = component.getSiblings(); if (siblings.size() > 512 - nodes) throw new IllegalArgumentException("Too many component siblings");
                for (Component child : siblings) check(Objects.requireNonNull(child), depth + 1);
            } finally { path.remove(component); }
        }
    }
}
