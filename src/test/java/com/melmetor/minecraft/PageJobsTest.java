/*
 * Checks the jobs whose output reaches a page, on the game and browser set up by GameBrowser. Most
 * tests set state on the shared mc, open a page with open, push data through one Cbn job, and then
 * poll the page with awaitPage or eval until the expected string appears. The clock and text jobs
 * publish only when update is called. The sound job's page calls take effect only when the test
 * dispatches the browser's callbacks. The menu job answers commands that the page queues and the
 * test drains. CbnPlayerFaces keeps static cache counters, so the face test compares deltas from a
 * snapshot taken at its start.
 */
package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.melmetor.browser.AsyncBrowser;
import com.melmetor.browser.BrowserView;
import com.melmetor.core.MenuActions;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Jobs whose result is what the page receives or raises: clock (7), text (8), sounds (9), faces (10), menus (14), graphics (17). */
class PageJobsTest extends GameBrowser {
    /**
     * This page expression stays falsy until cbn.gameTime exists, then yields the six published
     * fields in a fixed order: epoch, tick, partial tick, tick rate, world loaded, paused. The
     * expected strings below are that array joined with commas.
     */
    private static final String CLOCK = "window.cbn && cbn.gameTime && [cbn.gameTime.epoch,cbn.gameTime.tick,cbn.gameTime.partialTick,cbn.gameTime.tickRate,"
            + "cbn.gameTime.worldLoaded,cbn.gameTime.paused]";

    /**
     * Only getOrDefault is overridden, and it reads the given map, so a key not in the map yields
     * the caller's fallback. The text test expects the unmapped key gui.none to reach the page
     * unchanged.
     */
    private static Language language(Map<String, String> texts) {
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return texts.getOrDefault(key, fallback); }
        };
    }

    /**
     * Waits 50 ms, which is 1000 / 20, before each update so the rate limit cannot swallow it, and
     * requires update to report that it published.
     */
    private static void publish(CbnGameTime clock, AsyncBrowser browser) throws InterruptedException {
        Thread.sleep(50); // the clock publishes at most 20 times a second
        assertTrue(clock.update(browser, false));
    }

    @Test
    void gameClockFollowsTheLevelItsPauseAndItsAbsence() throws Exception {
        // With no level, the page expects epoch 0, tick 0, partial 0, tick rate 20, not loaded and
        // paused.
        mc.level = null;
        var browser = open("<body></body>");
        var clock = new CbnGameTime();
        publish(clock, browser);
        awaitPage(browser, CLOCK, "0,0,0,20,false,true");
        // Across no world, world, frozen world and no world again, the expected epoch steps 0, 1,
        // 1, 2, while tick and rate fall back to 0 and 20 once the level is gone.
        joinWorld();
        mc.level.setGameTime(5_000_000_000_000L);
        // A tick rate of 0 is published as 1 and a partial tick of 1 as 0.9999999999999999. The
        // game time of 5,000,000,000,000 comes out as tick 1,000,000,000,000.
        mc.level.tickRateManager().setTickRate(0);
        mc.partialTick = 1;
        publish(clock, browser);
        awaitPage(browser, CLOCK, "1,1000000000000,0.9999999999999999,1,true,false");
        // Freezing the tick rate manager sets paused and zeroes the partial tick, while tick and
        // rate keep their values.
        mc.level.tickRateManager().setFrozen(true);
        publish(clock, browser);
        awaitPage(browser, CLOCK, "1,1000000000000,0,1,true,true");
        mc.level = null;
        publish(clock, browser);
        awaitPage(browser, CLOCK, "2,0,0,20,false,true");
        // Once closed, the clock publishes nothing and update returns false.
        clock.close();
        assertFalse(clock.update(browser, false));
    }

    @Test
    void translatedTextReachesThePageAgainAfterALanguageChange() {
        // Both the label job and the format job read whatever Language is injected, so swapping it
        // and calling update again must change the page text.
        Language.inject(language(Map.of("gui.title", "Inventory", "gui.count", "%s of %s")));
        var browser = open("<body><b data-bind='ui.title'></b>|<b data-bind='ui.count'></b>|<b data-bind='ui.missing'></b></body>");
        var labels = new CbnLocalization(Map.of("ui.title", "gui.title", "ui.missing", "gui.none"));
        var counts = new CbnFormattedLocalization(Map.of("ui.count", "gui.count"));
        // The arguments fill the plain %s markers in order, giving 3 of 9. The second language
        // uses %2$s/%1$s, so the same list gives 9/3.
        var arguments = Map.of("ui.count", List.of("3", "9"));
        // Because of &&, counts.update runs only when labels.update reports true.
        assertTrue(labels.update(browser) && counts.update(browser, arguments));
        awaitPage(browser, "document.body.textContent", "Inventory|3 of 9|gui.none");
        Language.inject(language(Map.of("gui.title", "Inventar", "gui.count", "%2$s/%1$s")));
        assertTrue(labels.update(browser) && counts.update(browser, arguments));
        awaitPage(browser, "document.body.textContent", "Inventar|9/3|gui.none");
    }

    @Test
    void pageSoundRequestPlaysItsCueOnceAWhileAndOnlyWhileVisible() throws Exception {
        // The cue names this id, so it must be in the sound registry before the cue is built;
        // registered refuses unknown ids, as the minecraft:ui.missing case shows.
        var click = Registry.register(BuiltInRegistries.SOUND_EVENT, Identifier.withDefaultNamespace("ui.button.click"),
                new SoundEvent(Identifier.withDefaultNamespace("ui.button.click")));
        var browser = open("<body></body>");
        // A one-element array lets the visibility lambda read the value the test changes later.
        boolean[] visible = {true};
        var sounds = opened(new CbnUiSounds(browser.callbacks(),
                Map.of("click", CbnUiSounds.Cue.registered("minecraft:ui.button.click", 1.5f, 0.5f)), () -> visible[0]));
        awaitPage(browser, "window.NativeUI && NativeUI.has('ui.sound')", "true");
        // The page gets true for all three calls, including the unknown boom. What is played is
        // decided only when the test dispatches the queued callbacks.
        assertEquals("true,true,true", eval(browser, "[cbn.sound('click'),cbn.sound('click'),cbn.sound('boom')].join()"));
        int[] handled = {0};
        // Calls dispatch with 4 repeatedly until the handled counts add up to the three page
        // calls.
        await(() -> (handled[0] += browser.callbacks().dispatch(4)) == 3);
        // Three handled calls play a single sound: the repeated click and boom add nothing.
        assertEquals(List.of(new SimpleSoundInstance(click, 1.5f, 0.5f)), mc.getSoundManager().played);
        visible[0] = false;
        // 100 ms pass before the next click. That click is still dispatched, but submitted stays
        // at 1 while the page is hidden.
        Thread.sleep(100);
        eval(browser, "cbn.sound('click')");
        await(() -> browser.callbacks().dispatch(4) == 1);
        assertEquals(1, sounds.submitted());
        // The refused ids are one that is not registered, one with .. in its path, and one with an
        // upper-case namespace.
        for (String bad : List.of("minecraft:ui.missing", "minecraft:../x", "UI:click"))
            assertThrows(IllegalArgumentException.class, () -> CbnUiSounds.Cue.registered(bad, 1, 1));
        // The same registered id is refused when its first number is 3.
        assertThrows(IllegalArgumentException.class, () -> CbnUiSounds.Cue.registered("minecraft:ui.button.click", 3, 1));
    }

    /**
     * Draws random UUIDs until the lowest bit of hashCode equals parity, which takes about two
     * tries on average. The face test takes every player id with parity 0.
     */
    private static UUID id(int parity) {
        for (UUID id; ; ) if (((id = UUID.randomUUID()).hashCode() & 1) == parity) return id;
    }

    /**
     * Registers a DynamicTexture for the image under skins:path and returns a wide-model skin
     * pointing at that id. Calling it again with the same path puts a new image under the same id,
     * which the face test uses to force a new decode.
     */
    private static PlayerSkin skin(String path, NativeImage image) {
        var id = Identifier.fromNamespaceAndPath("skins", path);
        mc.getTextureManager().register(id, new DynamicTexture(() -> path, image));
        return new PlayerSkin(() -> id, PlayerModelType.WIDE);
    }

    @Test
    void playerFacesComeFromTheirSkinsThroughTheCacheOrFallBackToTheDefault() {
        joinWorld();
        var players = mc.player.connection.players;
        UUID alex = id(0), broken = id(0), steve = id(0);
        // Alex gets a 64x64 skin and Odd a 32x32 one, while steve has no PlayerInfo at all.
        players.put(alex, new PlayerInfo(new GameProfile(alex, "Alex"), skin("alex", new NativeImage(64, 64, true)), true));
        players.put(broken, new PlayerInfo(new GameProfile(broken, "Odd"), skin("odd", new NativeImage(32, 32, true)), false));
        var browser = open("<body></body>");
        // cacheStats is static and counts across instances, so every check subtracts this
        // snapshot.
        var before = CbnPlayerFaces.cacheStats();
        var faces = new CbnPlayerFaces(browser.textures());
        faces.visible(Set.of(alex, broken, steve));
        // Alex's own skin, then the default skin once for the broken one and once without its hat for nobody listed.
        assertEquals(3, CbnPlayerFaces.cacheStats().decodes() - before.decodes());
        assertEquals(3, CbnPlayerFaces.cacheStats().leases() - before.leases(), "each slot took its face's pixels");
        // The page lists one texture per visible id, named player- followed by the UUID; the names
        // are compared sorted and comma-joined.
        awaitPage(browser, "Object.keys(cbn.textures).sort()", List.of("player-" + alex, "player-" + broken, "player-" + steve)
                .stream().sorted().reduce((a, b) -> a + "," + b).orElseThrow());
        faces.close();
        // A new instance that finds Alex's unchanged skin counts one cache hit. Decodes stay at 3
        // until the image under skins:alex is replaced, then reach 4.
        var again = new CbnPlayerFaces(browser.textures());
        again.visible(Set.of(alex));
        assertEquals(1, CbnPlayerFaces.cacheStats().hits() - before.hits());
        skin("alex", new NativeImage(64, 64, true));
        again.visible(Set.of(alex));
        assertEquals(4, CbnPlayerFaces.cacheStats().decodes() - before.decodes(), "a new skin image is decoded again");
        again.close();
    }

    @Test
    void graphicsReportJoinsTheRenderThreadsDeviceAndThePagesProbe() throws Exception {
        // On the calling thread, snapshot reports the OpenGL backend with only
        // nativeMaterialPrototype true.
        assertEquals(Map.of("backend", "OpenGL", "nativeMaterialPrototype", true, "browserAcceleration", false,
                "rawTextureImport", false, "arbitraryShaders", false), CbnGraphicsCapabilities.snapshot());
        // Taken from another thread through GameJobsTest.offThread, snapshot gives null.
        assertNull(GameJobsTest.offThread(CbnGraphicsCapabilities::snapshot));
        try (var view = new BrowserView(game, SIZE, "<html><body></body></html>")) {
            await(view::documentReady);
            // The page's own probe reports a 2D canvas, no WebGPU and a device pixel ratio of 1.
            var probe = JsonParser.parseString(view.graphicsCapabilities()).getAsJsonObject();
            assertEquals(List.of(true, false, 1), List.of(probe.get("canvas2d").getAsBoolean(), probe.get("webgpu").getAsBoolean(),
                    probe.get("devicePixelRatio").getAsInt()));
        }
    }

    @Test
    void menuSnapshotGoesToThePageAndOnlyItsApprovedClickReachesTheGame() throws Exception {
        joinWorld();
        Item apple = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("apple"), new Item());
        mc.player.inventoryMenu.slots.get(36).set(new ItemStack(apple, 5));
        // For every slot with a count above 0, the page queues a PICKUP and a QUICK_MOVE request,
        // each carrying the snapshot's revision; drain returns the queue as JSON and empties it.
        // Only slot 36 holds items, so two commands come back.
        var browser = open("<body><script>var queue=[];window.CBN={receive:function(s){for(var i=0;i<s.slots.length;i++)"
                + "if(s.slots[i].stack.count>0){queue.push({revision:s.revision,slot:i,button:0,kind:'PICKUP'});"
                + "queue.push({revision:s.revision,slot:i,button:0,kind:'QUICK_MOVE'})}},"
                + "drain:function(){var out=JSON.stringify(queue);queue=[];return out}}</script></body>");
        var owner = new CbnInventoryOwner(() -> true);
        // The page gets its revision from the refreshed snapshot, and each request echoes that
        // revision back to submit.
        browser.state(new Gson().toJson(owner.session().refresh()));
        var results = new ArrayList<MenuActions.Result>();
        for (var command : JsonParser.parseString(await(browser::pollCommands)).getAsJsonArray()) {
            var c = command.getAsJsonObject();
            results.add(owner.session().submit(new MenuActions.Request(c.get("revision").getAsLong(), c.get("slot").getAsInt(),
                    c.get("button").getAsInt(), MenuActions.Kind.valueOf(c.get("kind").getAsString()))));
        }
        // The PICKUP is approved and the QUICK_MOVE is denied because of its kind.
        assertEquals(List.of(MenuActions.Result.APPROVED, MenuActions.Result.KIND_DENIED), results);
        // Only the approved request reached the game mode: container 0, slot 36, button 0, PICKUP.
        assertEquals(List.of(new MultiPlayerGameMode.Input(0, 36, 0, ContainerInput.PICKUP)), mc.gameMode.inputs);
        // fallback opens the vanilla InventoryScreen, and closing the owner afterwards sends no
        // close packet.
        owner.fallback();
        assertInstanceOf(InventoryScreen.class, mc.gui.screen());
        owner.close();
        assertEquals(List.of(), mc.player.connection.sent, "the vanilla screen owns the menu now");
        mc.gui.setScreen(null);
        // With no screen open, closing a fresh owner sends a close packet for container 0.
        new CbnInventoryOwner(() -> true).close();
        assertEquals(List.of(new ServerboundContainerClosePacket(0)), mc.player.connection.sent);
        // In creative mode, the constructor refuses with IllegalStateException.
        mc.gameMode.setLocalMode(net.minecraft.world.level.GameType.CREATIVE);
        assertThrows(IllegalStateException.class, () -> new CbnInventoryOwner(() -> true));
    }
}
