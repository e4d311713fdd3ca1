package com.melmetor.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Pattern;

/** What a page asks a native viewport to show: an item, block or entity, its angle and render form. */
public record NativeDisplay(Kind kind, String source, double yaw, double pitch, boolean spin, Render render,
                            Map<String, String> blockState, PreviewOptions options) {
    /**
     * One to 64 characters of lower-case letters, digits and underscore.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]{1,64}");

    public enum Kind { ITEM, BLOCK, ENTITY }

    /** On the wire "3d", "inventory" and "sprite". */
    public enum Render { MODEL_3D, INVENTORY, SPRITE }

    public NativeDisplay {
        // Only NaN and the infinities are refused; any finite angle is kept as given.
        if (!Double.isFinite(yaw) || !Double.isFinite(pitch)) throw new IllegalArgumentException("Invalid display angle");
    }

    /**
     * Parses block state text such as "facing=north,half=top" in its order; "" gives an empty map.
     * Names and values are [a-z0-9_]; anything else, an empty entry or a repeated name throws.
     */
    public static Map<String, String> parseBlockState(String text) {
        if (text.isEmpty()) return Map.of();
        var state = new LinkedHashMap<String, String>();
        // The -1 limit keeps trailing empty entries, so "facing=north," throws instead of dropping
        // the empty entry.
        for (String entry : text.split(",", -1)) {
            // Splits at the first '=', so "a=b=c" has the value "b=c", which then fails the name
            // pattern.
            int equals = entry.indexOf('=');
            if (equals < 0 || !NAME.matcher(entry.substring(0, equals)).matches()
                    || !NAME.matcher(entry.substring(equals + 1)).matches()
                    || state.put(entry.substring(0, equals), entry.substring(equals + 1)) != null)
                throw new IllegalArgumentException("Invalid block state");
        }
        // Read-only, with the parse order kept.
        return Collections.unmodifiableMap(state);
    }

    /** The inverse of parseBlockState. */
    public static String stateText(Map<String, String> state) {
        var text = new StringJoiner(",");
        // Nothing is validated here, so a round trip through parseBlockState only holds for maps
        // that parseBlockState accepts.
        state.forEach((name, value) -> text.add(name + "=" + value));
        return text.toString();
    }
}
