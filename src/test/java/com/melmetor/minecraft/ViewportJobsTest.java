/*
 * Checks jobs that draw game content where a page places data-viewport boxes: items over an
 * overlay, previews of items, blocks and entities, and the stacks of an inventory menu. Each test
 * builds its page from box strings and waits until a captured surface frame carries the page's
 * placements. It then draws into a GuiGraphicsExtractor, renders that with mc.guiRenderer, and
 * compares the recorded drawn list. The coordinates in that list show how page pixels were mapped
 * to screen pixels. The apple and gem items and the lamp block are registered once for the class,
 * before any test runs.
 */
package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.core.NativeDisplay;
import com.melmetor.core.SurfaceLayout;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs that draw what the page places: item viewports (12), previews (13) and the inventory plane (14). */
class ViewportJobsTest extends GameBrowser {
    /**
     * The lamp block is built with this property, and the preview test reads it back from the
     * resolved block state.
     */
    private static final BooleanProperty LIT = BooleanProperty.create("lit");
    private static Item apple, gem;

    @BeforeAll
    static void content() {
        apple = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("apple"), new Item());
        gem = Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace("gem"), new Item());
        Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace("lamp"), new Block(null, RenderShape.MODEL, LIT));
    }

    /**
     * Builds an absolutely placed square div named by data-viewport, with more inserted before the
     * style attribute. Tests edit the style by replacing its closing px', which occurs once, after
     * the height.
     */
    private static String box(String name, int left, int top, int size, String more) {
        return "<div data-viewport='" + name + "' " + more + " style='position:absolute;left:" + left + "px;top:" + top
                + "px;width:" + size + "px;height:" + size + "px'></div>";
    }

    /** The latest frame once the page's placements for every granted viewport are in it. */
    private static AsyncBrowser.SurfaceFrame placed(AsyncBrowser browser, int count) {
        // One direct buffer of SIZE.rgbaBytes is reused for every copy. copySurface may give null
        // before a frame exists, and a frame is accepted only once it holds at least count
        // viewports.
        var pixels = ByteBuffer.allocateDirect(SIZE.rgbaBytes());
        return await(() -> {
            var frame = browser.copySurface(SIZE, pixels, true);
            return frame == null || frame.viewports().size() < count ? null : frame;
        });
    }

    @Test
    void pageItemsAreDrawnAtTheirMappedPlaceWithThePagesOpacityAndCorners() {
        // The stand-in engine computes corner radii from the longhand property only.
        var overlay = opened(new CbnOverlay(game, Identifier.fromNamespaceAndPath("test", "hud"), 160, 120, "<html><body>"
                + box("apple", 10, 20, 32, "").replace("px'", "px;opacity:0.5;border-top-left-radius:8px'")
                + box("gem", 60, 20, 16, "") + "</body></html>"));
        var items = new CbnItemViewports(overlay.nativeViewports());
        items.register("apple", new ItemStack(apple));
        var shown = items.register("gem", new ItemStack(gem, 3));
        // The overlay must be uploaded repeatedly until its native frame holds both placements.
        await(() -> { overlay.upload(); return overlay.ready() && overlay.nativeSurfaceFrame().viewports().size() == 2; });
        var g = new GuiGraphicsExtractor(mc);
        // The offset 100,50 shifts each box: the gem at 60,20 lands at 160,70 and the apple at
        // 10,20 at 110,70. The apple's opacity of 0.5 shows as tint 80808080.
        overlay.drawWithItems(g, 100, 50, 0, 0, 160, 120, items);
        mc.guiRenderer.render(g);
        // The apple is composited by the item mixin into a mesh drawn after the atlas items.
        assertEquals(List.of("blit test:hud 100,50 160x120", "item minecraft:gem x3 160,70 16x16",
                "item minecraft:apple x1 110,70 32x32 tint 80808080 mesh"), g.drawn);
        assertEquals(2, items.lastDrawn());
        // Hiding the gem drops it from the next native frame, so only the apple is drawn, now at
        // its page position 10,20 because the offset is 0,0.
        shown.visible(false);
        await(() -> { overlay.upload(); return overlay.nativeSurfaceFrame().viewports().size() == 1; });
        var hidden = new GuiGraphicsExtractor(mc);
        overlay.drawWithItems(hidden, 0, 0, 0, 0, 160, 120, items);
        mc.guiRenderer.render(hidden);
        assertEquals(List.of("blit test:hud 0,0 160x120", "item minecraft:apple x1 10,20 32x32 tint 80808080 mesh"), hidden.drawn);
        assertThrows(IllegalArgumentException.class, () -> overlay.drawWithItems(new GuiGraphicsExtractor(mc), 0, 0, 100, 0, 100, 50, items));
        // Item viewports built from another page's viewports are refused with the same exception.
        var other = new CbnItemViewports(open("<body></body>").nativeViewports());
        assertThrows(IllegalArgumentException.class, () -> overlay.drawWithItems(g, 0, 0, 0, 0, 160, 120, other));
        items.close();
    }

    @Test
    void previewRequestsResolveIntoTheirSlotsWithStatusText() throws Exception {
        // Four 40x40 boxes at x 10, 60, 110 and 160 request an item with a custom-name NBT, a
        // block with lit=false, a player face sprite, and a pig.
        var browser = open("<body>" + box("gem", 10, 10, 40, "data-kind='item' data-source='minecraft:gem' data-render='inventory'"
                + " data-nbt='{components:{\"minecraft:custom_name\":\"Shiny\"}}'")
                + box("lamp", 60, 10, 40, "data-kind='block' data-source='minecraft:lamp' data-block-state='lit=false'")
                + box("face", 110, 10, 40, "data-kind='entity' data-source='minecraft:player' data-render='sprite' data-sprite='face'")
                + box("pig", 160, 10, 40, "data-kind='entity' data-source='minecraft:pig'") + "</body>");
        // The policy allows every item and block but, among entities, only minecraft:player, so
        // the pig slot is denied.
        var previews = opened(new CbnDisplayViewports(browser.nativeViewports(),
                (kind, source) -> kind != NativeDisplay.Kind.ENTITY || source.equals("minecraft:player"), true));
        var slots = new TreeMap<String, CbnDisplayViewports.Slot>();
        for (String name : List.of("gem", "lamp", "face", "pig")) slots.put(name, previews.register(name));
        var frame = placed(browser, 4);
        var output = new SurfaceLayout(SIZE, 1, 0, 0, 320, 240);
        // With no level, drawing gives the gem slot a join-a-world status instead of a preview.
        mc.level = null;
        previews.draw(new GuiGraphicsExtractor(mc), frame, output);
        assertEquals("Join a world to preview registered models", slots.get("gem").status());
        joinWorld();
        // Draws and renders a new GUI frame until three slots have drawn, since the denied pig
        // never does.
        var g = await(() -> {
            var next = new GuiGraphicsExtractor(mc);
            previews.draw(next, frame, output);
            mc.guiRenderer.render(next);
            return previews.lastDrawn() == 3 ? next : null;
        });
        var status = new TreeMap<String, String>();
        slots.forEach((name, slot) -> status.put(name, slot.status()));
        assertEquals(Map.of("gem", "Ready: item / Inventory · minecraft:gem · NBT",
                "lamp", "Ready: block / 3D · minecraft:lamp [lit=false]",
                "face", "Ready: entity / Sprite · minecraft:player · auto / standing / face",
                "pig", "Preview denied by host policy"), status);
        assertFalse(slots.get("lamp").resolvedBlockState().getValue(LIT));
        String skin = mc.player.getSkin().body().texturePath().toString();
        // Each preview sits 4 pixels inside its 40x40 box at 32x32. The face at 110,10 is drawn at
        // 114,14, twice from the player's skin, and the gem at 14,14. The lamp comes out as an
        // entity render state at its box position 60,10.
        assertEquals(List.of("entity EntityRenderState 60,10 40x40", "blit " + skin + " 114,14 32x32",
                "blit " + skin + " 114,14 32x32", "item minecraft:gem x1 14,14 32x32"), g.drawn);
    }

    @Test
    void previewNbtIsBoundedAndFreeOfBooksAndRiders() {
        // The three top-level keys give three entries, and blank input gives an empty compound.
        assertEquals(3, CbnPreviewNbt.parse("{a:1b,b:[1,2],c:\"x\"}").entrySet().size());
        assertTrue(CbnPreviewNbt.parse(" ").isEmpty());
        // The refused inputs are a written book component, Passengers, pages, a 20000000.5 double,
        // a list of 65 elements, 18 nested compounds, malformed text, and a 1025-character string.
        for (String refused : List.of("{components:{\"minecraft:written_book_content\":{}}}", "{Passengers:[]}",
                "{pages:[]}", "{scale:20000000.5d}", "{list:[" + "0,".repeat(64) + "0]}", "{a:" + "{a:".repeat(17) + "1" + "}".repeat(18),
                "{broken", "{s:\"" + "x".repeat(1025) + "\"}"))
            assertThrows(IllegalArgumentException.class, () -> CbnPreviewNbt.parse(refused), refused);
    }

    @Test
    void inventoryPlaneDrawsTheMenusStacksInItsViewport() {
        joinWorld();
        mc.player.inventoryMenu.slots.get(36).set(new ItemStack(apple, 5));
        // The inventory box is 176x166 at the page origin; the zero size from box is swapped for
        // it.
        var browser = open("<body>" + box("inventory", 0, 0, 0, "").replace("width:0px;height:0px", "width:176px;height:166px")
                + "</body>");
        var plane = opened(new CbnInventoryPlane(browser.nativeViewports(), mc.player.inventoryMenu));
        var g = new GuiGraphicsExtractor(mc);
        // Drawn into a layout offset by 10,20 at 640x480, the apple stack in slot 36 comes out at
        // 30,308 in 28x28.
        plane.draw(g, placed(browser, 1), new SurfaceLayout(SIZE, 1, 10, 20, 640, 480));
        mc.guiRenderer.render(g);
        assertEquals(List.of("item minecraft:apple x5 30,308 28x28"), g.drawn);
        assertEquals(1, plane.drawn());
    }
}
