/*
 * Checks how InputRouting sends each press, release and character to the page or the game. Each
 * route is a Decision of deliver-to-page and hide-from-game, chosen by capture mode and the flags
 * given to update. Presses remember their owner, so a release follows its press. When capture
 * takes a held control away, the release callback for its old side runs at once. close releases
 * everything the page holds and sends all later input to the game.
 */
package com.melmetor.core;

import static org.junit.jupiter.api.Assertions.*;

import com.melmetor.core.InputRouting.Control;
import com.melmetor.core.InputRouting.Decision;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class InputRoutingTest {
    /**
     * UI both delivers to the page and hides from the game; GAME does neither.
     */
    static final Decision UI = new Decision(true, true), GAME = new Decision(false, false);
    final List<Control> releasedUi = new ArrayList<>(), releasedGame = new ArrayList<>();
    /**
     * The two callbacks record controls released from the page and from the game when routing
     * takes them away.
     */
    final InputRouting routing = new InputRouting(releasedUi::add, releasedGame::add);
    static final Control W = Control.key(87), A = Control.key(65), LEFT = Control.button(1);

    @Test
    void keyboardCapturePerMode() {
        // Before any update nothing is captured and every input goes to the game.
        assertFalse(routing.capturesKeyboard());
        assertEquals(GAME, routing.down(W, false));
        routing.update(InputCaptureMode.TEXT_FIELDS_ONLY, true, false, false);
        assertFalse(routing.capturesKeyboard());
        assertEquals(GAME, routing.character());
        // A pending focus change or a focused text field takes the keyboard.
        routing.update(InputCaptureMode.TEXT_FIELDS_ONLY, true, false, true);
        assertTrue(routing.capturesKeyboard());
        routing.update(InputCaptureMode.TEXT_FIELDS_ONLY, true, true, false);
        assertEquals(UI, routing.character());
        routing.update(InputCaptureMode.ALL, true, false, false);
        assertTrue(routing.capturesKeyboard());
        // With the first flag after the mode turned off, even ALL gives the keyboard back.
        routing.update(InputCaptureMode.ALL, false, false, false);
        assertFalse(routing.capturesKeyboard());
    }

    @Test
    void heldKeyReleaseGoesToItsPressOwner() {
        routing.update(InputCaptureMode.TEXT_FIELDS_ONLY, true, false, false);
        assertEquals(GAME, routing.down(W, false));
        routing.update(InputCaptureMode.TEXT_FIELDS_ONLY, true, true, false);
        // Focusing a text field takes W from the game at once; its later release goes nowhere.
        assertEquals(List.of(W), releasedGame);
        assertEquals(UI, routing.down(A, false));
        assertEquals(GAME, routing.up(W));
        // A stays with the page across a mode change that still captures the keyboard.
        routing.update(InputCaptureMode.ALL, true, false, false);
        assertEquals(UI, routing.up(A));
        assertEquals(UI, routing.down(A, false));
        // NONE takes A from the page, calling the page's release once; its later release then goes
        // to the game.
        routing.update(InputCaptureMode.NONE, true, false, false);
        assertEquals(List.of(A), releasedUi);
        assertEquals(GAME, routing.up(A));
        // W is not released to the game a second time.
        assertEquals(List.of(W), releasedGame);
    }

    @Test
    void pointerFollowsRegionAndDrag() {
        routing.update(InputCaptureMode.TEXT_FIELDS_ONLY, true, false, false);
        assertFalse(routing.capturesPointer(false));
        assertEquals(GAME, routing.down(Control.button(3), false));
        // The second argument of down says whether the press is over the view: button 3 outside
        // stays with the game, while the left button inside goes to the page.
        assertEquals(UI, routing.down(LEFT, true));
        // A drag keeps the pointer while the button is held, and the release goes to the page.
        assertTrue(routing.capturesPointer(false));
        assertEquals(UI, routing.up(LEFT));
        assertFalse(routing.capturesPointer(false));
        assertEquals(GAME, routing.up(Control.button(3)));
        // ALL hides a press outside the view from the game without delivering it, and takes
        // buttons the game holds.
        assertEquals(GAME, routing.down(Control.button(2), false));
        routing.update(InputCaptureMode.ALL, true, false, false);
        assertEquals(List.of(Control.button(2)), releasedGame);
        assertEquals(new Decision(false, true), routing.down(LEFT, false));
        routing.update(InputCaptureMode.ALL, false, false, false);
        // The page-side release gets LEFT even though its press was only hidden from the game.
        assertEquals(List.of(LEFT), releasedUi);
    }

    @Test
    void closeReleasesWhatTheUiHolds() {
        routing.update(InputCaptureMode.TEXT_FIELDS_ONLY, true, false, false);
        routing.down(W, false);
        routing.down(LEFT, true);
        routing.update(InputCaptureMode.ALL, true, false, false);
        routing.down(A, false);
        releasedGame.clear();
        // close runs twice but releases once, in press order LEFT then A; W belongs to the game
        // and is not released.
        routing.close();
        routing.close();
        assertEquals(List.of(LEFT, A), releasedUi);
        assertTrue(releasedGame.isEmpty());
        assertFalse(routing.capturesKeyboard());
        assertFalse(routing.capturesPointer(true));
        // After close, even a press over the view or ALL mode goes to the game.
        assertEquals(GAME, routing.down(A, true));
        assertEquals(GAME, routing.up(LEFT));
        routing.update(InputCaptureMode.ALL, true, false, false);
        assertEquals(GAME, routing.character());
    }
}
