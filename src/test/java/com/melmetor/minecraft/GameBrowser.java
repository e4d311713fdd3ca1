/*
 * Holds the shared setup for browser-backed game tests. One game instance of 320x240 is created
 * per test class in a temporary directory. os.name and os.arch are set so the browser runtime sees
 * Windows on amd64. Resources registered through opened are closed after each test. await polls a
 * probe every 20 ms for up to 15 seconds, and eval and awaitPage build on it to read page
 * expressions.
 */
package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.fail;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.core.ViewSize;
import com.mojang.authlib.GameProfile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/** The stand-in game at GUI scale 1 with a browser runtime presented as Windows x64, as the jobs' tests share it. */
abstract class GameBrowser {
    /**
     * Same dimensions as the window created in start.
     */
    static final ViewSize SIZE = new ViewSize(320, 240);
    static Minecraft mc;
    static Path game;
    /**
     * Per instance, and JUnit by default makes a new instance for each test method, so each test
     * closes only what it opened.
     */
    private final List<AutoCloseable> opened = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        game = Files.createTempDirectory("cbn-game");
        mc = new Minecraft(game.toFile(), 320, 240);
        // These are JVM-wide properties set after the game is built, so they stay set for later
        // test classes in the same run.
        System.setProperty("os.name", "Windows 11");
        System.setProperty("os.arch", "amd64");
    }

    @AfterEach
    void closeOpened() throws Exception {
        for (var resource : opened) resource.close();
    }

    static void joinWorld() {
        mc.level = new ClientLevel();
        // Each call gives the player a fresh random UUID with the name Tester.
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Tester"), new ClientPacketListener());
        mc.gameMode = new MultiPlayerGameMode(GameType.SURVIVAL);
    }

    <T extends AutoCloseable> T opened(T resource) {
        opened.add(resource);
        // Returning the argument lets a caller register and use a resource in one expression, as
        // open does.
        return resource;
    }

    AsyncBrowser open(String body) {
        // The body fragment is placed after an empty head, so callers pass the body element and
        // its contents.
        return opened(new AsyncBrowser(game, SIZE, 1, "<!DOCTYPE html><html><head></head>" + body + "</html>"));
    }

    static String eval(AsyncBrowser browser, String script) {
        // Both a timeout and a failed evaluation become an AssertionError that carries the cause.
        try { return browser.evaluate(script).get(10, TimeUnit.SECONDS); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    /** Polls until the probe gives something other than null, false or "". */
    static <T> T await(Supplier<T> probe) {
        try {
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15); System.nanoTime() < end; Thread.sleep(20)) {
                T value = probe.get();
                // A probe that returns "0" or Boolean.TRUE ends the wait with that value, while
                // false or an empty string keeps polling.
                if (value != null && !Boolean.FALSE.equals(value) && !"".equals(value)) return value;
            }
        } catch (InterruptedException e) { throw new AssertionError(e); }
        // fail always throws; the return only satisfies the generic result type.
        return fail("timed out");
    }

    /** Waits until the page's expression reads as expected. */
    static void awaitPage(AsyncBrowser browser, String expression, String expected) {
        // The one-element array lets the lambda record the last value read, so the failure message
        // can show it.
        String[] last = {null};
        // The assignment happens before the comparison, so last[0] holds the latest read even when
        // it mismatches; a timeout or a failed eval both become the "page shows" failure.
        try { await(() -> expected.equals(last[0] = eval(browser, "String(" + expression + ")"))); }
        catch (AssertionError timedOut) { fail("page shows " + last[0] + ", expected " + expected); }
    }
}
