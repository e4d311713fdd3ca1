package com.melmetor.core;

/** How much input a browser view takes from the game while it is visible and focused. */
public enum InputCaptureMode {
    /** Nothing: every key and button stays with the game. */
    NONE,
    /** The pointer over the view, and the keyboard only while an editable element holds focus. */
    TEXT_FIELDS_ONLY,
    /** The whole keyboard and the pointer over the view. */
    ALL
}
