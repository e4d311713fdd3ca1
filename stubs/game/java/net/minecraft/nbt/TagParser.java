// Stand-in for the game's SNBT parser, written from this project's calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads SNBT: {key:value,...}, [a,b,...], quoted or bare strings, true/false as bytes, and numbers whose
 * suffix b, s, l, f or d picks the type (a plain number is an int, or a double when it has a point).
 */
public final class TagParser {
    private final String text;
    private int at;

    private TagParser(String text) { this.text = text; }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        if (parser.skip() < text.length()) throw parser.error("Trailing data");
        return tag;
    }

    private int skip() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        return at;
    }

    private CommandSyntaxException error(String message) { return new CommandSyntaxException(message + " at position " + at + ": " + text); }

    private void expect(char c) throws CommandSyntaxException {
        if (skip() >= text.length() || text.charAt(at) != c) throw error("Expected '" + c + "'");
        at++;
    }

    private boolean next(char c) {
        if (skip() < text.length() && text.charAt(at) == c) { at++; return true; }
        return false;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (next('}')) return tag;
        do {
            String key = string();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, value());
        } while (next(','));
        expect('}');
        return tag;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (at < text.length() && text.charAt(at) == '{') return compound();
        // Typed arrays such as [I;1,2] fail here with Expected ']', whereas the game reads them as
        // int, byte or long arrays.
        if (next('[')) {
            List<Tag> values = new ArrayList<>();
            if (!next(']')) {
                do values.add(value()); while (next(','));
                expect(']');
            }
            return new ListTag(values);
        }
        boolean quoted = at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'');
        String word = string();
        if (quoted) return new StringTag(word);
        if (word.isEmpty()) throw error("Expected value");
        if (word.equals("true") || word.equals("false")) return new ByteTag((byte) (word.equals("true") ? 1 : 0));
        try {
            char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
            String digits = word.substring(0, word.length() - 1);
            return switch (suffix) {
                case 'b' -> new ByteTag(Byte.parseByte(digits));
                case 's' -> new ShortTag(Short.parseShort(digits));
                case 'l' -> new LongTag(Long.parseLong(digits));
                case 'f' -> new FloatTag(Float.parseFloat(digits));
                case 'd' -> new DoubleTag(Double.parseDouble(digits));
                default -> word.contains(".") || word.contains("e") ? new DoubleTag(Double.parseDouble(word))
                        : new IntTag(Integer.parseInt(word));
            };
        } catch (NumberFormatException notNumber) {
            return new StringTag(word);
        }
    }

    private String string() throws CommandSyntaxException {
        skip();
        if (at < text.length() && (text.charAt(at) == '"' || text.charAt(at) == '\'')) {
            char quote = text.charAt(at++);
            StringBuilder value = new StringBuilder();
            while (at < text.length() && text.charAt(at) != quote) {
                // A backslash keeps whatever character follows it, so \n reads as n, which the
                // game does not accept that way.
                if (text.charAt(at) == '\\' && at + 1 < text.length()) at++;
                value.append(text.charAt(at++));
            }
            expect(quote);
            return value.toString();
        }
        int start = at;
        while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || "_-.+".indexOf(text.charAt(at)) >= 0)) at++;
        return text.substring(start, at);
    }
}
