package com.melmetor.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Styled game text as runs of plain text, bounded to 8192 chars and 512 runs. */
public final class MinecraftText {
    /**
     * MAX_CHARS counts all text across appends; MAX_RUNS counts runs after neighbouring equal
     * styles are merged.
     */
    private static final int MAX_CHARS = 8192, MAX_RUNS = 512;
    /** Legacy colour codes 0-9 and a-f as RGB. */
    private static final int[] COLORS = {0x000000, 0x0000aa, 0x00aa00, 0x00aaaa, 0xaa0000, 0xaa00aa, 0xffaa00, 0xaaaaaa,
            0x555555, 0x5555ff, 0x55ff55, 0x55ffff, 0xff5555, 0xff55ff, 0xffff55, 0xffffff};
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";

    private MinecraftText() { }

    /** A null colour means none was set. */
    public record Style(Integer color, boolean bold, boolean italic, boolean underlined, boolean strikethrough,
                        boolean obfuscated) {}

    public record Run(String text, Style style) {}

    public static final class Document {
        private final List<Run> runs;

        /**
         * A copy, so later appends to the builder never reach a built document.
         */
        private Document(List<Run> runs) { this.runs = List.copyOf(runs); }

        public List<Run> runs() { return runs; }

        /**
         * Styles are dropped; only the run texts are joined.
         */
        public String plainText() {
            StringBuilder text = new StringBuilder();
            for (Run run : runs) text.append(run.text());
            return text.toString();
        }
    }

    /** Joins neighbouring runs of equal style and skips empty text; past either limit it throws. */
    public static final class Builder {
        private final List<Run> runs = new ArrayList<>();
        private int chars;

        public Builder append(String text, Style style) {
            Objects.requireNonNull(style);
            if (text.isEmpty()) return this;
            // Compared against the remaining room instead of adding to chars, so a very long text
            // cannot overflow the int.
            if (text.length() > MAX_CHARS - chars) throw new IllegalArgumentException("Text exceeds limit");
            chars += text.length();
            int last = runs.size() - 1;
            // Merging into the last run adds no run, so the run limit is only reached when the
            // style changes.
            if (last >= 0 && runs.get(last).style().equals(style)) runs.set(last, new Run(runs.get(last).text() + text, style));
            else if (runs.size() == MAX_RUNS) throw new IllegalArgumentException("Too many text runs");
            else runs.add(new Run(text, style));
            return this;
        }

        public Builder append(Document document) {
            // Each run goes through the limits again, and the first run merges into this builder's
            // last one when the styles are equal.
            for (Run run : document.runs()) append(run.text(), run.style());
            return this;
        }

        public Document build() { return new Document(runs); }
    }

    /**
     * Parses section-sign format codes over the base style: a colour code sets the colour and clears
     * the formats, k-o add one, r returns to the base. An unknown code and a trailing sign are
     * dropped. With ampersand, '&' followed by a known code starts one too; otherwise it is text.
     */
    public static Document legacy(String text, Style base, boolean ampersand) {
        Builder builder = new Builder();
        StringBuilder run = new StringBuilder();
        Style style = base;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // 0-9 and a-f are colours (16 entries), then k l m n o r; upper case maps down by 12.
            int code = i + 1 < text.length() ? CODES.indexOf(text.charAt(i + 1)) : -1;
            if (code >= 22) code -= 12;
            // A section sign is never text. An ampersand is text unless ampersand mode is on and a
            // known code follows.
            if (c != '\u00a7' && (!ampersand || c != '&' || code < 0)) { run.append(c); continue; }
            // Skips the code character. With an unknown code, the sign and that character are both
            // dropped. A trailing sign steps past the end and ends the loop.
            i++;
            if (code < 0) continue;
            // Text gathered so far keeps the old style; an empty run is skipped by the builder.
            builder.append(run.toString(), style);
            run.setLength(0);
            if (code < 16) style = new Style(COLORS[code], false, false, false, false, false);
            else if (code == 21) style = base;
            else style = new Style(style.color(), style.bold() || code == 17, style.italic() || code == 20,
                    style.underlined() || code == 19, style.strikethrough() || code == 18, style.obfuscated() || code == 16);
        }
        // Whatever text is left is flushed in the style in force at the end.
        return builder.append(run.toString(), style).build();
    }
}
