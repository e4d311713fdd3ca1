package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.melmetor.core.InputViewport;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Overlay input capture (job 5): the window's input given to the game's keyboard and mouse handlers, whose
 * mixins hand it to CbnOverlayInteraction, through OverlayPointer and BrowserInput to the page, which notes what
 * reaches it. The overlay is drawn as two slices at GUI scale 1: GUI (0,0) shows CSS (0,0) 100x50 and
 * GUI (100,0) shows CSS (0,50) 100x50.
 */
class OverlayInputTest extends GameBrowser {
    /**
     * Short names for the GLFW actions the input helpers pass.
     */
    private static final int PRESS = GLFW.GLFW_PRESS, RELEASE = GLFW.GLFW_RELEASE;
    /**
     * Listeners run in the capture phase and log each event's type and its target's id, or tag
     * name if it has none. Wheel events also log deltaY.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head></head><body style='margin:0'>"
            + "<input id='name' style='position:absolute;left:10px;top:10px;width:80px;height:30px'>"
            + "<div id='far' style='position:absolute;left:110px;top:10px;width:80px;height:30px'></div>"
            + "<div id='low' style='position:absolute;left:10px;top:60px;width:80px;height:30px'></div>"
            + "<script>var log=[];['mousedown','mouseup','click','mousemove','keyup','wheel'].forEach(function(t){"
            + "document.addEventListener(t,function(e){log.push(t+' '+(e.target.id||e.target.tagName)"
            + "+(t==='wheel'?' '+e.deltaY:''))},true)})</script></body></html>";
    private CbnOverlay overlay;

    @BeforeAll
    static void world() {
        joinWorld();
        // The mouse starts grabbed, as in play. Activating the overlay releases it.
        mc.mouseHandler.grabMouse();
    }

    private void open() {
        overlay = opened(new CbnOverlay(game, Identifier.fromNamespaceAndPath("cbn", "input"), 200, 100, PAGE));
        // Uploads on every poll until the page is ready and its logging script has run.
        await(() -> { overlay.upload(); return overlay.ready() && eval("typeof log").equals("object"); });
        // Each region maps a GUI corner to a CSS corner with a 100x50 size, matching the two
        // slices above.
        overlay.interaction().regions(List.of(new InputViewport(0, 0, 0, 0, 100, 50), new InputViewport(100, 0, 0, 50, 100, 50)));
    }

    private void openAndActivate() {
        open();
        assertTrue(overlay.interaction().activate());
    }

    private String eval(String script) {
        try { return overlay.evaluate(script).get(10, TimeUnit.SECONDS); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    /** What reached the page since the last call. */
    private String logged() { return eval("log.splice(0).join()"); }

    // Window input at GUI scale 1; what the mixins consume they count as input to the framerate limiter and keep
    // from the game. Buttons and scrolls act where the cursor last moved.
    private static long window() { return mc.getWindow().handle(); }
    /**
     * Input counts as consumed when it moves the framerate limiter's last-input time.
     */
    private static boolean consumed(Runnable input) {
        long before = mc.getFramerateLimitTracker().lastInput();
        input.run();
        return mc.getFramerateLimitTracker().lastInput() != before;
    }
    private static boolean key(int action, int key) { return consumed(() -> mc.keyboardHandler.keyPress(window(), action, new KeyEvent(key, 0, 0))); }
    private static boolean type(String text) {
        return consumed(() -> text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(window(), new CharacterEvent(c, 0))));
    }
    private static void move(double x, double y) { mc.mouseHandler.onMove(window(), x, y); }
    private static boolean button(int action) { return consumed(() -> mc.mouseHandler.onButton(window(), new MouseButtonInfo(0, 0), action)); }
    private static boolean scroll(double x, double y, double dy) {
        move(x, y);
        return consumed(() -> mc.mouseHandler.onScroll(window(), 0, dy));
    }

    private static boolean click(double x, double y) {
        move(x, y);
        // The non-short-circuit & sends the release even when the press was not consumed.
        return button(PRESS) & button(RELEASE);
    }

    @Test
    void clickReachesTheElementUnderItAndKeysTypedIntoTheFieldAreHiddenFromTheGame() {
        openAndActivate();
        assertFalse(mc.mouseHandler.isMouseGrabbed());
        // (30,20) maps to CSS (30,20), inside the field at 10..90 x 10..40.
        assertTrue(click(30, 20));
        assertTrue(key(PRESS, GLFW.GLFW_KEY_H) & type("h") & key(RELEASE, GLFW.GLFW_KEY_H));
        assertTrue(type("i"));
        await(() -> eval("document.getElementById('name').value").equals("hi"));
        assertEquals("mousemove name,mousemove name,mousedown name,mouseup name,click name,keyup name,keyup name,keyup name", logged());
    }

    @Test
    void keysStayWithTheGameUntilAFieldTakesFocusAndAgainAfterAClickOutsideTheDrawnSlices() {
        var forward = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W,
                new KeyMapping.Category(Identifier.fromNamespaceAndPath("cbn", "test")));
        open();
        // No session: everything is the game's.
        assertFalse(key(PRESS, GLFW.GLFW_KEY_W) | type("w") | button(PRESS) | scroll(30, 20, 1));
        key(RELEASE, GLFW.GLFW_KEY_W);
        button(RELEASE);
        assertTrue(overlay.interaction().activate());
        // TEXT_FIELDS_ONLY: with no field focused, keys go to the game once the new focus is known.
        await(() -> !key(PRESS, GLFW.GLFW_KEY_W));
        // Marks W as held by the game, so the click must let it go.
        KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_W), true);
        click(30, 20);
        // The click takes the keyboard, and the key the game held is let go.
        assertFalse(forward.isDown());
        assertFalse(key(RELEASE, GLFW.GLFW_KEY_W));
        assertTrue(key(PRESS, GLFW.GLFW_KEY_A) & key(RELEASE, GLFW.GLFW_KEY_A));
        // A click outside the drawn slices is kept from the game but not given to the page; it blurs the field.
        assertTrue(click(250, 20));
        await(() -> !key(PRESS, GLFW.GLFW_KEY_A));
        assertEquals("", eval("document.activeElement.id"));
        assertEquals("mousemove name,mousemove name,mousedown name,mouseup name,click name,keyup name", logged());
    }

    @Test
    void aDragKeepsThePressTimeSliceAndMovesOutsideEverySliceStayOffThePage() {
        openAndActivate();
        // (50,45) is in the first slice, CSS (50,45), on no element but the body.
        move(50, 45);
        button(PRESS);
        // Over the second slice, but still mapped through the first one (inside=false): CSS (120,20).
        move(120, 20);
        button(RELEASE);
        // Released: the same point maps through the second slice, CSS (20,70).
        move(120, 20);
        move(250, 20);
        assertEquals("mousemove BODY,mousemove BODY,mousedown BODY,mousemove far,mouseup far,mousemove low", logged());
    }

    @Test
    void scrollMovesToItsPointFirstAndStaysOffThePageOutsideTheSlices() {
        openAndActivate();
        // (120,20) maps through the second slice to CSS (20,70), on "low". (250,20) is consumed
        // but reaches no element.
        assertTrue(scroll(120, 20, 1));
        assertTrue(scroll(250, 20, 1));
        // One notch is 45 units, at most 450.
        assertTrue(scroll(30, 20, 20));
        // The cursor's move reaches the page, then the scroll moves to its point again before its wheel.
        assertEquals("mousemove low,mousemove low,wheel low -45,mousemove name,mousemove name,wheel name -450", logged());
    }

    @Test
    void escapeReleasesWhatThePageHoldsAndTheirLaterReleasesStayHidden() {
        openAndActivate();
        // Focuses the field so the key press below goes to the page.
        click(30, 20);
        move(50, 45);
        button(PRESS);
        assertTrue(key(PRESS, GLFW.GLFW_KEY_A));
        logged();
        assertTrue(key(PRESS, GLFW.GLFW_KEY_ESCAPE));
        assertFalse(overlay.interaction().active());
        assertTrue(mc.mouseHandler.isMouseGrabbed());
        // Released far off the page, so no click.
        assertEquals("mouseup BODY,keyup name", logged());
        assertTrue(key(RELEASE, GLFW.GLFW_KEY_A) & key(RELEASE, GLFW.GLFW_KEY_ESCAPE) & button(RELEASE));
        // With the session ended, keys go to the game again.
        assertFalse(key(PRESS, GLFW.GLFW_KEY_A));
        assertEquals("", logged());
    }
}
