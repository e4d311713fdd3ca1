package com.melmetor.core;

/**
 * A screen area where an overlay takes pointer input: the GUI rectangle at x, y shows the page's
 * CSS rectangle at cssX, cssY with the same width and height, as CbnOverlay.draw blits it (one GUI
 * unit is one CSS pixel).
 */
public record InputViewport(int x, int y, int cssX, int cssY, int width, int height) {
    public InputViewport {
        if (width < 1 || height < 1) throw new IllegalArgumentException("Empty input viewport");
    }
}
