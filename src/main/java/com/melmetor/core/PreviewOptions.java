package com.melmetor.core;

import java.util.Objects;

/**
 * Preview options of a native display, in the order viewports.js sends them after the NBT: model
 * ("auto", "slim" or wide), pose ("standing", "walking", "sitting", "crouching"), parts ("all" or a
 * comma list such as "head,body"), sprite ("body" or "face"), profile (blank for the local player, a
 * name or a UUID) and roll in degrees.
 */
public record PreviewOptions(String nbt, String model, String pose, String parts, String sprite, String profile,
                             double roll) {
    /**
     * Counts chars, not encoded bytes.
     */
    private static final int MAX_NBT_CHARS = 32 * 1024;
    /** What viewports.js sends when a page sets no option. */
    public static final PreviewOptions DEFAULT = new PreviewOptions("", "auto", "standing", "all", "body", "", 0);

    public PreviewOptions {
        // Only nbt and roll are checked; the other text fields are kept as given.
        validateNbtText(nbt);
        if (!Double.isFinite(roll)) throw new IllegalArgumentException("Invalid preview roll");
    }

    /** Blank text is allowed (no NBT); null or text over 32 KiB chars throws. */
    public static void validateNbtText(String text) {
        Objects.requireNonNull(text, "NBT text");
        // 32 KiB here means 32768 chars.
        if (text.length() > MAX_NBT_CHARS) throw new IllegalArgumentException("Preview NBT too long");
    }
}
