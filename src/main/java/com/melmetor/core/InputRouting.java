package com.melmetor.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Decides whether each key, button and character goes to the UI or to the game, and remembers the
 * owner of every held control so its release goes where its press went. Used on one thread.
 */
public final class InputRouting {
    /** A key (by physical code) or a pointer button. */
    public record Control(boolean mouse, int code) {
        public static Control key(int code) { return new Control(false, code); }
        public static Control button(int code) { return new Control(true, code); }
    }

    /** forward: deliver to the page; consumed: hide from the game. */
    public record Decision(boolean forward, boolean consumed) {
    }

    private static final Decision UI = new Decision(true, true), GAME = new Decision(false, false);

    private final Consumer<Control> releaseUi;
    private final Consumer<Control> releaseGame;
    /** Held controls, true when the UI owns them and false when the game does. */
    private final Map<Control, Boolean> held = new LinkedHashMap<>();
    private InputCaptureMode mode = InputCaptureMode.NONE;
    private boolean appFocused;
    private boolean editableFocused;
    private boolean focusPending;
    private boolean closed;

    public InputRouting(Consumer<Control> releaseUi, Consumer<Control> releaseGame) {
        this.releaseUi = Objects.requireNonNull(releaseUi);
        this.releaseGame = Objects.requireNonNull(releaseGame);
    }

    /**
     * Takes the new state, then releases each held control whose side no longer owns it: UI keys
     * once the keyboard is no longer captured and UI buttons once capture ends, and game keys and
     * buttons that the capture now takes (buttons only under ALL).
     */
    public void update(InputCaptureMode mode, boolean appFocused, boolean editableFocused, boolean focusPending) {
        if (closed) return;
        this.mode = Objects.requireNonNull(mode);
        this.appFocused = appFocused;
        this.editableFocused = editableFocused;
        this.focusPending = focusPending;
        boolean keyboard = capturesKeyboard(), pointer = active(), allPointer = pointer && mode == InputCaptureMode.ALL;
        var fromUi = new ArrayList<Control>();
        var fromGame = new ArrayList<Control>();
        held.forEach((control, ui) -> {
            boolean uiOwns = !control.mouse() ? keyboard : ui ? pointer : allPointer;
            if (ui && !uiOwns) fromUi.add(control);
            else if (!ui && uiOwns) fromGame.add(control);
        });
        fromUi.forEach(held::remove);
        fromGame.forEach(held::remove);
        fromUi.forEach(releaseUi);
        fromGame.forEach(releaseGame);
    }

    private boolean active() {
        return !closed && appFocused && mode != InputCaptureMode.NONE;
    }

    /**
     * TEXT_FIELDS_ONLY also captures while a focus change is pending, so keys typed right after a
     * click into a text field never reach the game.
     */
    public boolean capturesKeyboard() {
        return active() && (mode == InputCaptureMode.ALL || editableFocused || focusPending);
    }

    /** The pointer over the view, or anywhere while the UI holds a button (a drag). */
    public boolean capturesPointer(boolean inside) {
        return active() && (inside || held.entrySet().stream().anyMatch(e -> e.getKey().mouse() && e.getValue()));
    }

    /** A press (or key repeat); under ALL a press outside the view is hidden from the game but not delivered. */
    public Decision down(Control control, boolean inside) {
        if (closed) return GAME;
        boolean ui = control.mouse() ? active() && (inside || mode == InputCaptureMode.ALL) : capturesKeyboard();
        held.put(control, ui);
        if (!ui) return GAME;
        return control.mouse() && !inside ? new Decision(false, true) : UI;
    }

    /** A release goes to the press's owner; one whose press was already released goes nowhere. */
    public Decision up(Control control) {
        Boolean ui = held.remove(control);
        return ui != null && ui ? UI : GAME;
    }

    public Decision character() {
        return capturesKeyboard() ? UI : GAME;
    }

    /** Releases what the UI holds and forgets the game's controls; idempotent. */
    public void close() {
        if (closed) return;
        closed = true;
        var fromUi = new ArrayList<Control>();
        held.forEach((control, ui) -> { if (ui) fromUi.add(control); });
        held.clear();
        fromUi.forEach(releaseUi);
    }
}
