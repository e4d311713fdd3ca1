/*
 * Routes the game window's keyboard, text, mouse-button, cursor and scroll events into a browser
 * overlay while a session is active, and keeps those events from the game. Only one session, held
 * in the static `active` field, can capture at a time. activate takes it only when regions are
 * set, the overlay is ready and the player is in ordinary gameplay, and stop or close gives it up.
 * The static handlers check the window and run tick, then forward to the session's BrowserInput or
 * OverlayPointer, returning true when the event was consumed. Keys and buttons held across a
 * switch go into static suppression sets, so their later repeat and release events reach neither
 * side.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.BrowserInput;
import com.melmetor.browser.OverlayPointer;
import com.melmetor.core.InputCaptureMode;
import com.melmetor.core.InputRouting;
import com.melmetor.core.InputViewport;
import com.melmetor.core.ViewLifetime;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.LoggerFactory;

public final class CbnOverlayInteraction implements AutoCloseable {
    /**
     * The session currently receiving input, or null; it is shared by all instances, so two
     * overlays can never capture at once.
     */
    private static CbnOverlayInteraction active;
    /**
     * Physical key codes held when a session started or ended; their next repeat or release is
     * swallowed, and the set outlives the session, so a release after deactivation still does not
     * reach the game.
     */
    private static final Set<Integer> suppressedKeys = new HashSet<>();
    private static final Set<Integer> suppressedButtons = new HashSet<>();
    /**
     * Set when a suppressed key repeats or releases, so the character event that follows is
     * dropped; any non-release event that passes suppression clears it.
     */
    private static boolean suppressCharacter;
    private final CbnOverlay overlay;
    private final BrowserInput input;
    private final OverlayPointer pointer;
    /**
     * Keys and buttons pressed during this session; stop moves them into the suppression sets.
     */
    private final Set<Integer> keys = new HashSet<>();
    private final Set<Integer> buttons = new HashSet<>();
    /**
     * Whether the mouse was grabbed at activation, so stop can hand the grab back.
     */
    private boolean restoreGrab;
    private boolean closed;
    private boolean hasRegions;

    CbnOverlayInteraction(CbnOverlay overlay) {
        this.overlay = overlay;
        // The callback lets the input controller clear a game binding for a control it takes over.
        input = overlay.inputController(CbnOverlayInteraction::releaseGame);
        pointer = new OverlayPointer(input);
    }

    public void regions(List<InputViewport> regions) {
        pointer.regions(regions);
        // An empty list drops any current capture, and activate refuses until regions are set
        // again.
        hasRegions = !regions.isEmpty();
        if (!hasRegions) {
            deactivate();
        }
    }

    public boolean active() {
        return active == this;
    }

    public boolean activate() {
        Minecraft mc = Minecraft.getInstance();
        // Refuses after close, outside eligible gameplay, or while any session of any instance is
        // active.
        if (closed || !hasRegions || !overlay.ready() || !eligible(mc) || active != null) {
            return false;
        }
        restoreGrab = mc.mouseHandler.isMouseGrabbed();
        long window = mc.getWindow().handle();
        // Records every key from space, the lowest GLFW key code, up to the last one, and every
        // mouse button already down, so their later repeats and releases are swallowed instead of
        // typed into the overlay.
        for (int k = GLFW.GLFW_KEY_SPACE; k <= GLFW.GLFW_KEY_LAST; k++) {
            if (GLFW.glfwGetKey(window, k) == GLFW.GLFW_PRESS) suppressedKeys.add(k);
        }
        for (int b = 0; b <= GLFW.GLFW_MOUSE_BUTTON_LAST; b++) {
            if (GLFW.glfwGetMouseButton(window, b) == GLFW.GLFW_PRESS) suppressedButtons.add(b);
        }
        // Releases all game bindings before capture, so movement keys held now do not stay pressed
        // in the game.
        resetGame(mc);
        active = this;
        suppressCharacter = false;
        input.applicationFocused(true);
        input.mode(InputCaptureMode.TEXT_FIELDS_ONLY);
        // Frees the cursor so the overlay can be clicked.
        mc.mouseHandler.releaseMouse();
        return true;
    }

    public void deactivate() {
        stop(true);
    }

    private void stop(boolean restore) {
        if (active != this) return;
        active = null;
        // Keys and buttons still down are suppressed, so their releases after the session ends are
        // swallowed instead of reaching the game.
        suppressedKeys.addAll(keys);
        suppressedButtons.addAll(buttons);
        keys.clear();
        buttons.clear();
        input.mode(InputCaptureMode.NONE);
        input.applicationFocused(false);
        pointer.reset();
        Minecraft mc = Minecraft.getInstance();
        resetGame(mc);
        // The grab returns only when restore is true, the mouse was grabbed at activation and
        // gameplay is still eligible; tick passes false when gameplay stops qualifying or the view
        // is no longer VISIBLE.
        if (restore && restoreGrab && eligible(mc)) {
            mc.mouseHandler.grabMouse();
            // Resets again after grabbing, so no binding or button is left pressed in the game.
            resetGame(mc);
        }
    }

    private static boolean eligible(Minecraft mc) {
        return mc.level != null && mc.player != null && mc.player.isAlive() &&
                mc.gui.screen() == null && mc.gui.overlay() == null && mc.isWindowActive() &&
                !mc.gui.hud.isHidden();
    }

    public static void tick() {
        CbnOverlayInteraction session = active;
        if (session == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Ends without restoring the grab once gameplay is no longer eligible or the view stops
        // being VISIBLE.
        if (!eligible(mc) || session.overlay.lifetime() != ViewLifetime.VISIBLE) {
            session.stop(false);
            return;
        }
        try {
            session.input.poll();
            // A failed overlay ends the session with the grab restored.
            if (session.overlay.failed()) session.stop(true);
        } catch (RuntimeException ex) {
            fail(ex);
        }
    }

    public static boolean key(long window, int action, KeyEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (window != mc.getWindow().handle()) return false;
        // Ticking first lets a session that no longer qualifies end before the event is routed.
        tick();
        int key = event.key();
        // Unknown keys are identified by their scancode, offset past the GLFW key range
        int physical = key >= 0 ? key : 512 + event.scancode();
        // For example, an unknown key (code -1) with scancode 30 becomes 542; codes outside
        // 0..65535 are swallowed while a session is active and passed on otherwise.
        if (physical < 0 || physical > 65535) return active != null;
        // For a key held across a switch, repeats and the release are swallowed and set
        // suppressCharacter, and the release also clears the entry; a new press clears it and is
        // handled normally.
        if (suppressedKeys.contains(physical)) {
            if (action != GLFW.GLFW_PRESS) {
                suppressCharacter = true;
                if (action == GLFW.GLFW_RELEASE) suppressedKeys.remove(physical);
                return true;
            }
            suppressedKeys.remove(physical);
        }
        if (action != GLFW.GLFW_RELEASE) suppressCharacter = false;
        CbnOverlayInteraction session = active;
        if (session == null) return false;
        try {
            if (action == GLFW.GLFW_RELEASE) {
                session.keys.remove(physical);
                return session.input.keyUp(physical, mods(event.modifiers()));
            }
            session.keys.add(physical);
            // Escape ends the session instead of reaching the overlay, and is reported consumed.
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                session.stop(true);
                return true;
            }
            // Codes below 256 pass through unchanged (A, 65, stays 65) and a negative unknown code
            // becomes 0; higher codes map as listed, e.g. Enter 257 to 13, and unlisted ones to 0.
            int virtualKey = key < 256 ? Math.max(0, key) : switch (key) {
                case GLFW.GLFW_KEY_ENTER -> 13;
                case GLFW.GLFW_KEY_TAB -> 9;
                case GLFW.GLFW_KEY_BACKSPACE -> 8;
                case GLFW.GLFW_KEY_INSERT -> 45;
                case GLFW.GLFW_KEY_DELETE -> 46;
                case GLFW.GLFW_KEY_RIGHT -> 39;
                case GLFW.GLFW_KEY_LEFT -> 37;
                case GLFW.GLFW_KEY_DOWN -> 40;
                case GLFW.GLFW_KEY_UP -> 38;
                case GLFW.GLFW_KEY_PAGE_UP -> 33;
                case GLFW.GLFW_KEY_PAGE_DOWN -> 34;
                case GLFW.GLFW_KEY_HOME -> 36;
                case GLFW.GLFW_KEY_END -> 35;
                default -> 0;
            };
            return session.input.keyDown(physical, virtualKey, mods(event.modifiers()));
        } catch (RuntimeException ex) {
            fail(ex);
            return true;
        }
    }

    public static boolean character(long window, String text) {
        if (window != Minecraft.getInstance().getWindow().handle()) return false;
        tick();
        if (active == null) return false;
        // Drops the text produced by a suppressed key's repeat or release.
        if (suppressCharacter) return true;
        try {
            return active.input.character(text);
        } catch (RuntimeException ex) {
            fail(ex);
            return true;
        }
    }

    public static boolean button(long window, int button, int action, double x, double y) {
        if (window != Minecraft.getInstance().getWindow().handle()) return false;
        tick();
        // A button held across a switch has its release swallowed; a fresh press clears the entry
        // and carries on.
        if (suppressedButtons.contains(button)) {
            if (action != GLFW.GLFW_PRESS) {
                suppressedButtons.remove(button);
                return true;
            }
            suppressedButtons.remove(button);
        }
        CbnOverlayInteraction session = active;
        if (session == null) return false;
        try {
            // GLFW left (0), right (1) and middle (2) become 1, 3 and 2; other buttons become 0,
            // so they are tracked and consumed but send no pointer event.
            int nativeButton = button == 0 ? 1 : button == 1 ? 3 : button == 2 ? 2 : 0;
            if (action == GLFW.GLFW_RELEASE) {
                session.buttons.remove(button);
                if (nativeButton != 0) session.pointer.up(nativeButton, x, y);
            } else {
                session.buttons.add(button);
                if (nativeButton != 0) session.pointer.down(nativeButton, x, y);
            }
            // Every button event is consumed while a session is active.
            return true;
        } catch (RuntimeException ex) {
            fail(ex);
            return true;
        }
    }

    public static void move(long window, double x, double y) {
        if (window != Minecraft.getInstance().getWindow().handle()) return;
        tick();
        if (active != null) {
            try {
                active.pointer.move(x, y);
            } catch (RuntimeException ex) {
                fail(ex);
            }
        }
    }

    public static boolean scroll(long window, double x, double y, double dx, double dy) {
        if (window != Minecraft.getInstance().getWindow().handle()) return false;
        tick();
        if (active == null) return false;
        try {
            // Each wheel step becomes 45 units, truncated and clamped to ±450: dy 1.0 gives 45, dy
            // 12.0 gives 450.
            active.pointer.scroll(x, y,
                    (int) Math.max(-450.0, Math.min(450.0, dx * 45.0)),
                    (int) Math.max(-450.0, Math.min(450.0, dy * 45.0)));
        } catch (RuntimeException ex) {
            fail(ex);
        }
        // Scroll is reported consumed while a session is active, even when forwarding threw.
        return true;
    }

    public static boolean ownsCursor() {
        return active != null;
    }

    // Translates GLFW modifier bits into the browser's modifier flags
    private static int mods(int modifiers) {
        // Shift becomes 8, Alt 1, Super 4, and the Control bit (GLFW 2) passes through as 2;
        // Shift+Control (GLFW 3) gives 10.
        return ((modifiers & GLFW.GLFW_MOD_SHIFT) != 0 ? 8 : 0) |
                (modifiers & GLFW.GLFW_MOD_CONTROL) |
                ((modifiers & GLFW.GLFW_MOD_ALT) != 0 ? 1 : 0) |
                ((modifiers & GLFW.GLFW_MOD_SUPER) != 0 ? 4 : 0);
    }

    /**
     * Clears the game binding for a control named by the input controller, reversing this class's
     * codes: mouse code 1 to button 0, 3 to 1, anything else to 2; key codes of 512 or more become
     * scancodes minus 512, lower ones key symbols.
     */
    private static void releaseGame(InputRouting.Control control) {
        if (control.mouse()) {
            int button = control.code() == 1 ? 0 : control.code() == 3 ? 1 : 2;
            KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
            ((CbnMouseReset) Minecraft.getInstance().mouseHandler).cbn$resetButtons();
        } else {
            KeyMapping.set((control.code() >= 512 ? InputConstants.Type.SCANCODE :
                    InputConstants.Type.KEYSYM).getOrCreate(control.code() >= 512 ?
                    control.code() - 512 : control.code()), false);
        }
    }

    private static void resetGame(Minecraft mc) {
        // Releases every key mapping and the mouse handler's button state, so nothing stays
        // pressed in the game across the switch.
        KeyMapping.releaseAll();
        ((CbnMouseReset) mc.mouseHandler).cbn$resetButtons();
    }

    private static void fail(RuntimeException ex) {
        LoggerFactory.getLogger("CBN").error("Overlay input ended safely", ex);
        // Any runtime error while routing is logged, and the current session ends with the grab
        // restored.
        if (active != null) active.stop(true);
    }

    @Override
    public void close() {
        // Repeated calls do nothing; once closed, activate always refuses.
        if (closed) return;
        stop(true);
        closed = true;
    }
}
