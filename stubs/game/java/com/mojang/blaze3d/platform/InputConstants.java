// Stand-in for the game's input constants, written from this project's calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_ESCAPE = 256;

    private InputConstants() {
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    /** A key, scancode or mouse button; equal values name the same control. */
    public record Key(Type type, int value) {
    }
}
