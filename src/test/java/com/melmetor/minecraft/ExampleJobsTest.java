package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.cbnexample.ExampleMod;
import com.example.cbnexample.ExampleScreen;
import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The HTML screen (job 2) and HUD overlay (job 3) jobs through the example mod on the stand-in game:
 * each step is one game frame as the game's loop runs it (tasks, the screen's tick, its drawing).
 */
class ExampleJobsTest extends GameBrowser {
    /**
     * The screen Escape returns to. The tests compare it by identity with the open screen.
     */
    private final Screen parent = new Screen(Component.literal("parent")) { };

    /** The example's screen, noting the command batches its page sends. */
    static final class Noted extends ExampleScreen {
        /**
         * Copy-on-write, because the tests read it while batches may still be arriving.
         */
        final List<String> batches = new CopyOnWriteArrayList<>();

        Noted(Screen parent) { super(parent); }

        /**
         * Records the raw JSON before the screen acts on it.
         */
        @Override protected void commands(String json) {
            batches.add(json);
            super.commands(json);
        }

        /**
         * Wrapping the expression in String(...) always yields text. Failures become
         * AssertionError so the polling lambdas can call this.
         */
        String page(String expression) {
            try { return inspectBrowser("String(" + expression + ")").get(10, TimeUnit.SECONDS); }
            catch (Exception e) { throw new AssertionError(e); }
        }
    }

    @AfterEach
    void leave() {
        // Closes the screen after each test so the next one opens a fresh one over the parent.
        mc.gui.setScreen(null);
    }

    /**
     * One frame in the game's order: queued tasks, then the screen's tick, then its drawing. Once
     * the screen is closed, only tasks run.
     */
    private static void step() {
        mc.runAllTasks();
        Screen screen = mc.gui.screen();
        if (screen == null) return;
        screen.tick();
        screen.extractRenderState(new GuiGraphicsExtractor(mc), 0, 0, 0);
    }

    private static void until(BooleanSupplier done) {
        // Runs a frame before each check, so the page and the screen keep moving while the test
        // waits (15 s at most).
        await(() -> { step(); return done.getAsBoolean(); });
    }

    /** Opens the example's screen over the parent and runs frames until its page has taken the first state. */
    private Noted open() {
        Noted screen = new Noted(parent);
        mc.gui.setScreen(screen);
        // The "ready" batch is the page's answer to the first state.
        until(() -> screen.batches.toString().contains("\"type\":\"ready\""));
        return screen;
    }

    @Test
    void screenStateReachesThePageAndThePagesCommandsComeBack() {
        Noted screen = open();
        assertEquals("ready", screen.diagnosticStatus());
        // The first state has no clicks and no typed name: count 0 and "(none)".
        until(() -> screen.page("document.getElementById('state').textContent").matches("Tick \\d+ \\| count 0 \\| name \\(none\\)"));
        assertEquals("Hello! Type a name and press Enter.", screen.page("document.querySelector('[data-bind]').textContent"));

        // The page's button queues a command; the screen takes it and the next state shows its effect.
        screen.page("document.getElementById('add').click()");
        until(() -> screen.batches.toString().contains("{\"type\":\"add\"}"));
        until(() -> screen.page("document.getElementById('state').textContent").contains("count 1"));
    }

    @Test
    void escapeAsksThePageFirstThenReturnsToTheParentAfterTheCloseDelay() {
        Noted screen = open();
        screen.charTyped(new CharacterEvent('x', 0));
        until(() -> screen.page("document.getElementById('name').value").equals("x"));

        // The page handles the first Escape itself (it clears its field) and the screen stays.
        screen.keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE, 0, 0));
        until(() -> screen.page("document.getElementById('typed').textContent").equals("Typed: (cleared)"));
        // Thirty more frames give the screen time to close if the first Escape had closed it.
        for (int i = 0; i < 30; i++) step();
        assertSame(screen, mc.gui.screen());

        // With nothing left to clear the page lets it close: it is told, and the parent returns 320 ms on.
        long start = System.nanoTime();
        screen.keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE, 0, 0));
        until(() -> mc.gui.screen() == parent);
        // The parent returns no earlier than 320 ms after the second Escape.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(320));
        assertTrue(screen.batches.toString().contains("{\"type\":\"closing\"}"), screen.batches::toString);
    }

    @Test
    void escapeClosesTheScreenWhenThePagesHandlerFails() {
        Noted screen = open();
        // A page whose escape is no function fails the screen's call to it.
        screen.page("window.CBN.escape='clear'");
        screen.keyPressed(new KeyEvent(InputConstants.KEY_ESCAPE, 0, 0));
        until(() -> mc.gui.screen() == parent);
    }

    @Test
    void typedTextAndPasteReachTheFocusedField() {
        Noted screen = open();
        "Al".codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
        mc.keyboardHandler.setClipboard("ex");
        // Ctrl+V pastes the clipboard after the typed "Al", giving "Alex".
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_V, 0, GLFW.GLFW_MOD_CONTROL));
        until(() -> screen.page("document.getElementById('name').value").equals("Alex"));
        assertEquals("Typed: Alex", screen.page("document.getElementById('typed').textContent"));
    }

    @Test
    void hudLayerUploadsTheOverlayAndDrawsItsTexture() {
        IEventBus modBus = BusBuilder.builder().build();
        new ExampleMod(modBus);
        Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();
        modBus.post(new RegisterGuiLayersEvent(layers));
        GuiLayer hud = layers.get(Identifier.fromNamespaceAndPath("cbnexample", "hud"));

        // The overlay's 160x32 CSS page is drawn at GUI (4,4) from its texture, in the page's colour.
        List<String> drawn = new CopyOnWriteArrayList<>();
        await(() -> {
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc);
            hud.render(g, mc.getDeltaTracker());
            // Keeps the draws of every attempt, not just the last.
            drawn.addAll(g.drawn);
            // (160,33) lies inside the blit, which covers x 4 to 163 and y 4 to 35. The page's
            // colour there shows the upload has landed.
            return mc.getWindow().frame().getRGB(160, 33) == 0xff203028;
        });
        assertTrue(drawn.contains("blit cbnexample:hud 4,4 160x32"), drawn::toString);
        // The texture is 320 wide, twice the page's 160 CSS pixels.
        assertEquals(320, mc.getTextureManager().getTexture(Identifier.fromNamespaceAndPath("cbnexample", "hud")).getTexture().getWidth());
    }
}
