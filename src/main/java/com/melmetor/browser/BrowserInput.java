/*
 * Routes keyboard, text, pointer and scroll events from the game thread either to the game or into
 * a browser view. The choice depends on the capture mode, application focus and the view's
 * visibility. Each call runs poll(), which passes the current state to InputRouting; the routing
 * decision says whether to forward the event and whether it was consumed. Forwarded work is queued
 * through submitInput as callbacks that receive the BrowserView. refreshOnBrowserThread publishes
 * the page's focus back through a volatile snapshot, and a barrier counter shows when a requested
 * focus change is not yet in that snapshot.
 */
package com.melmetor.browser;

import com.melmetor.core.InputCaptureMode;
import com.melmetor.core.InputRouting;
import com.melmetor.core.ViewLifetime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

public final class BrowserInput implements AutoCloseable {

    /**
     * Snapshot holding the barrier of the last focus request the view had applied, and whether the
     * page's focused element accepts text.
     */
    private record Focus(long barrier, boolean editable) {
    }

    /**
     * The key data actually sent for a press, so the release repeats the same virtual key.
     */
    private record Press(int virtualKey, int modifiers) {
    }

    private final AsyncBrowser browser;
    private final Thread owner = Thread.currentThread();
    private final InputRouting routing;
    private InputCaptureMode mode = InputCaptureMode.NONE;
    private boolean applicationFocused = true;
    private boolean closed;
    private boolean pointerInside;
    /**
     * Incremented on the game thread for each queued request that can move page focus.
     */
    private long requestedBarrier;
    /**
     * Volatile because refreshOnBrowserThread replaces it from the view side while the game thread
     * reads it.
     */
    private volatile Focus focus = new Focus(0, false);
    private long workerBarrier;
    /**
     * Touched only inside queued callbacks; a key release is sent only for a press that reached
     * the page.
     */
    private final Map<Integer, Press> deliveredKeys =
            new HashMap<>();
    private final Set<Integer> deliveredButtons =
            new HashSet<>();

    BrowserInput(
            AsyncBrowser browser,
            Consumer<InputRouting.Control> releaseGame
    ) {
        this.browser = browser;
        routing = new InputRouting(this::releaseUi, releaseGame);
        // The page starts with no focused element and no native focus until a capture mode is
        // chosen.
        browser.submitInput(view -> {
            view.clearInputFocus();
            view.focus(false);
        });
    }

    public InputCaptureMode mode() {
        check();
        return mode;
    }

    public void mode(InputCaptureMode next) {
        check();
        Objects.requireNonNull(next);
        if (closed || next == mode) {
            return;
        }
        mode = next;
        routing.update(activeMode(), applicationFocused, false, false);
        // The next poll() sees requestedBarrier ahead of the snapshot and reports focus as pending
        // until this callback has run and a new snapshot is published.
        long barrier = ++requestedBarrier;
        // Native focus needs application focus, a capture mode and a visible view; otherwise the
        // view is explicitly unfocused.
        boolean nativeFocus = applicationFocused
                && next != InputCaptureMode.NONE
                && browser.lifetime() == ViewLifetime.VISIBLE;
        browser.submitInput(view -> {
            view.clearInputFocus();
            view.focus(nativeFocus);
            workerBarrier = barrier;
        });
    }

    public void applicationFocused(boolean focused) {
        check();
        if (closed || applicationFocused == focused) {
            return;
        }
        applicationFocused = focused;
        routing.update(activeMode(), focused, false, false);
        // Forgetting the pointer state stops the next outside move from being forwarded as a
        // leave.
        pointerInside = false;
        long barrier = ++requestedBarrier;
        boolean nativeFocus = focused
                && mode != InputCaptureMode.NONE
                && browser.lifetime() == ViewLifetime.VISIBLE;
        browser.submitInput(view -> {
            view.clearInputFocus();
            view.focus(nativeFocus);
            workerBarrier = barrier;
        });
    }

    public void poll() {
        check();
        if (closed) {
            return;
        }
        // Once the browser has failed or closed, this object closes itself and later calls return
        // early.
        if (browser.failure() != null || browser.isClosed()) {
            close();
            return;
        }
        Focus current = focus;
        // The last argument is true while a request is pending, for example requestedBarrier 5
        // against snapshot barrier 4.
        routing.update(
                activeMode(),
                applicationFocused,
                current.editable,
                requestedBarrier > current.barrier
        );
    }

    private InputCaptureMode activeMode() {
        return browser.lifetime() == ViewLifetime.VISIBLE
                ? mode : InputCaptureMode.NONE;
    }

    void visibilityChanged() {
        poll();
        pointerInside = false;
        // Computed after poll(), which may have closed this object; no barrier is taken because
        // page focus is not cleared here.
        boolean focused = !closed
                && applicationFocused
                && activeMode() != InputCaptureMode.NONE;
        browser.submitInput(view -> view.focus(focused));
    }

    public boolean capturesKeyboard() {
        poll();
        return !closed && routing.capturesKeyboard();
    }

    public boolean textFocused() {
        poll();
        return !closed
                && applicationFocused
                && mode != InputCaptureMode.NONE
                && browser.lifetime() == ViewLifetime.VISIBLE
                && focus.editable;
    }

    public boolean keyDown(
            int physicalKey,
            int virtualKey,
            int modifiers
    ) {
        poll();
        if (closed) {
            return false;
        }
        var decision = routing.down(
                InputRouting.Control.key(physicalKey),
                false
        );
        // A virtual key of zero is routed for consumption but never reaches the page.
        if (decision.forward() && virtualKey != 0) {
            var sentMode = mode;
            browser.submitInput(view -> {
                // When a focus request was applied after the last snapshot, the view is updated
                // before asking which element has focus.
                if (focus.barrier < workerBarrier) {
                    view.update();
                }
                // In ALL mode every key goes to the page, otherwise only while an editable element
                // has focus; only a delivered press is recorded.
                if (sentMode == InputCaptureMode.ALL
                        || view.editableInputFocused()) {
                    view.key(2, virtualKey, modifiers, "");
                    deliveredKeys.put(
                            physicalKey,
                            new Press(virtualKey, modifiers)
                    );
                }
            });
        }
        return decision.consumed();
    }

    public boolean keyUp(int physicalKey, int modifiers) {
        poll();
        if (closed) {
            return false;
        }
        var decision = routing.up(InputRouting.Control.key(physicalKey));
        if (decision.forward()) {
            browser.submitInput(view -> {
                // Removing the entry pairs each release with one delivered press, using the stored
                // virtual key.
                var press = deliveredKeys.remove(physicalKey);
                if (press != null) {
                    view.key(1, press.virtualKey, modifiers, "");
                }
            });
        }
        return decision.consumed();
    }

    public boolean character(String text) {
        Objects.requireNonNull(text);
        // The limit counts UTF-16 chars and is checked before the closed test, so oversized text
        // throws even after close.
        if (text.length() > 2048) {
            throw new IllegalArgumentException("Input text exceeds limit");
        }
        poll();
        if (closed) {
            return false;
        }
        var decision = routing.character();
        if (decision.forward()) {
            var sentMode = mode;
            browser.submitInput(view -> {
                if (focus.barrier < workerBarrier) {
                    view.update();
                }
                if (sentMode == InputCaptureMode.ALL
                        || view.editableInputFocused()) {
                    view.key(3, 0, 0, text);
                }
            });
        }
        return decision.consumed();
    }

    public boolean mouseDown(
            int button,
            int x,
            int y,
            boolean inside
    ) {
        poll();
        if (closed) {
            return false;
        }
        var decision = routing.down(
                InputRouting.Control.button(button),
                inside
        );
        if (decision.forward()) {
            // A click can move page focus, so it takes a new barrier.
            long barrier = ++requestedBarrier;
            browser.submitInput(view -> {
                view.mouse(0, x, y, 0);
                view.mouse(1, x, y, button);
                deliveredButtons.add(button);
                workerBarrier = barrier;
            });
            // Polling again at once hands routing the now-pending focus state.
            poll();
        } else if (activeMode() == InputCaptureMode.TEXT_FIELDS_ONLY
                && !inside) {
            long barrier = ++requestedBarrier;
            browser.submitInput(view -> {
                view.clearInputFocus();
                workerBarrier = barrier;
            });
        }
        return decision.consumed();
    }

    public boolean mouseUp(int button, int x, int y) {
        poll();
        if (closed) {
            return false;
        }
        var decision = routing.up(InputRouting.Control.button(button));
        if (decision.forward()) {
            long barrier = ++requestedBarrier;
            browser.submitInput(view -> {
                if (deliveredButtons.remove(button)) {
                    view.mouse(2, x, y, button);
                }
                workerBarrier = barrier;
            });
        }
        return decision.consumed();
    }

    public boolean mouseMove(int x, int y, boolean inside) {
        poll();
        if (closed) {
            return false;
        }
        boolean capture = routing.capturesPointer(inside);
        // Moves are forwarded while captured and once more after capture ends, so the page sees
        // the pointer leave.
        if (capture || pointerInside) {
            browser.submitInput(view -> view.mouse(
                    0,
                    x,
                    y,
                    deliveredButtons.stream()
                            .findFirst()
                            .orElse(0)
            ));
        }
        pointerInside = capture;
        return capture;
    }

    public boolean scroll(int dx, int dy, boolean inside) {
        poll();
        // Scroll bypasses InputRouting and counts as consumed only when all these conditions hold.
        if (closed
                || !applicationFocused
                || mode == InputCaptureMode.NONE
                || !inside
                || browser.lifetime() != ViewLifetime.VISIBLE) {
            return false;
        }
        browser.submitInput(view -> view.scroll(dx, dy));
        return true;
    }

    private void releaseUi(InputRouting.Control control) {
        browser.submitInput(view -> {
            if (control.mouse()) {
                if (deliveredButtons.remove(control.code())) {
                    // The pointer is moved far outside the view before the release, so it does not
                    // land at the last real position.
                    view.mouse(0, -10_000, -10_000, 0);
                    view.mouse(2, -10_000, -10_000, control.code());
                }
            } else {
                var press = deliveredKeys.remove(control.code());
                if (press != null) {
                    view.key(1, press.virtualKey, 0, "");
                }
            }
        });
    }

    void refreshOnBrowserThread(BrowserView view) {
        // Pairs the last applied barrier with the current editable state so the game thread can
        // tell whether this reflects its latest request.
        focus = new Focus(workerBarrier, view.editableInputFocused());
    }

    @Override
    public void close() {
        check();
        if (closed) {
            return;
        }
        // Routing closes and the flag is set first; the queued callback clears the tracking
        // without sending releases.
        routing.close();
        closed = true;
        browser.submitInput(view -> {
            view.clearInputFocus();
            view.focus(false);
            deliveredKeys.clear();
            deliveredButtons.clear();
        });
    }

    private void check() {
        if (Thread.currentThread() != owner) {
            throw new IllegalStateException(
                    "Use browser input on the creating game thread"
            );
        }
    }
}
