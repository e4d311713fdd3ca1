// Stand-in for the game's text style, written from this project's calls.
package net.minecraft.network.chat;

/** A null colour takes the parent's; a style's flags add to its parent's. */
public final class Style {
    public static final Style EMPTY = new Style(null, false, false, false, false, false);
    private final TextColor color;
    private final boolean bold, italic, underlined, strikethrough, obfuscated;

    public Style(TextColor color, boolean bold, boolean italic, boolean underlined, boolean strikethrough, boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public TextColor getColor() { return color; }

    public boolean isBold() { return bold; }

    public boolean isItalic() { return italic; }

    public boolean isUnderlined() { return underlined; }

    public boolean isStrikethrough() { return strikethrough; }

    public boolean isObfuscated() { return obfuscated; }

    /**
     * Flags only add here, so a child cannot clear a parent's bold; in the game an explicit false
     * on the child wins.
     */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold || parent.bold, italic || parent.italic,
                underlined || parent.underlined, strikethrough || parent.strikethrough, obfuscated || parent.obfuscated);
    }
}
