/*
 * Tests the game-side conversion of chat components into styled text runs, and a material target
 * drawn against a GPU budget. One game instance is made for the class. The language table is
 * replaced so that "chat.hp" formats as "%s has %s HP" and any other key falls back. The text
 * tests cover style splitting, legacy colour codes, per-run replacements, and the input that
 * conversion refuses. The material test follows the budget's byte and target counts and the
 * texture's registration from construction to close. offThread runs a call on another thread and
 * reports a throw as null.
 */
package com.melmetor.minecraft;

import static org.junit.jupiter.api.Assertions.*;

import com.melmetor.core.GpuResourceBudget;
import com.melmetor.core.MaterialLight;
import com.melmetor.core.MinecraftText;
import com.melmetor.core.TextReplacements;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Game-side jobs that need no browser: text conversion (16) and the material target (18). */
class GameJobsTest {
    /**
     * All flags false and no colour, which is the style of unstyled text.
     */
    private static final MinecraftText.Style PLAIN = new MinecraftText.Style(null, false, false, false, false, false);
    private static Minecraft mc;

    @BeforeAll
    static void game() throws Exception {
        mc = new Minecraft(Files.createTempDirectory("cbn-game").toFile(), 640, 480);
        Language.inject(new Language() {
            @Override public String getOrDefault(String key, String fallback) {
                return Map.of("chat.hp", "%s has %s HP").getOrDefault(key, fallback);
            }
        });
    }

    /** What the call gives on another thread; null when it throws there. */
    static <T> T offThread(java.util.function.Supplier<T> call) {
        // handle passes the value through and drops the exception, so a call that throws yields
        // null instead of failing here.
        try { return CompletableFuture.supplyAsync(call).handle((v, e) -> v).get(); }
        catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    void gameTextKeepsStylesAndLegacyCodesThenTakesReplacements() {
        var name = Component.literal("Steve").withStyle(new Style(TextColor.fromRgb(0x55ff55), true, false, false, false, false));
        // The appended literal carries a legacy colour code, so conversion has to strip "§c" and
        // turn the text after it red.
        var line = Component.translatable("chat.hp", name, 20).append(Component.literal(" §c<3"));
        var text = CbnMinecraftText.convert(line);
        var green = new MinecraftText.Style(0x55ff55, true, false, false, false, false);
        var red = new MinecraftText.Style(0xff5555, false, false, false, false, false);
        // Worked trace: the bold green "Steve" comes from the name's style. The format's " has ",
        // the argument 20, " HP" and the literal's leading space are all unstyled, so they form
        // one run. "<3" follows the code, in red 0xff5555.
        assertEquals(List.of(new MinecraftText.Run("Steve", green), new MinecraftText.Run(" has 20 HP ", PLAIN),
                new MinecraftText.Run("<3", red)), text.runs());
        // Replacements act inside each run and keep its style: "HP" becomes "health" in the plain
        // run, and "<3" becomes a heart in the red run.
        var hearts = new TextReplacements(Map.of("<3", "\u2665", "HP", "health")).apply(text);
        assertEquals(List.of(new MinecraftText.Run("Steve", green), new MinecraftText.Run(" has 20 health ", PLAIN),
                new MinecraftText.Run("\u2665", red)), hearts.runs());
    }

    @Test
    void gameTextRefusesCyclesDeepTreesDynamicContentAndOddArguments() {
        MutableComponent loop = Component.literal("a");
        // The loop component now contains a child that contains the loop itself, so walking the
        // tree never ends without a cycle check.
        loop.append(Component.literal("b").append(loop));
        assertThrows(IllegalArgumentException.class, () -> CbnMinecraftText.convert(loop));
        MutableComponent deep = Component.literal("x");
        // This gives 34 nested components: the first one plus 33 wrappers.
        for (int i = 0; i < 33; i++) deep = Component.literal("x").append(deep);
        MutableComponent tooDeep = deep;
        assertThrows(IllegalArgumentException.class, () -> CbnMinecraftText.convert(tooDeep));
        var shared = Component.literal("s");
        // A component appended twice as a sibling is no cycle, so it converts and its text appears
        // twice.
        assertEquals("ss", CbnMinecraftText.convert(Component.literal("").append(shared).append(shared)).plainText());
        // Contents that are neither literal nor translatable are refused, even though they emit
        // plain text when visited.
        var dynamic = new MutableComponent(new ComponentContents() {
            @Override public <T> java.util.Optional<T> visit(net.minecraft.network.chat.FormattedText.StyledContentConsumer<T> c, Style s) {
                return c.accept(s, "score");
            }
        });
        assertThrows(IllegalArgumentException.class, () -> CbnMinecraftText.convert(dynamic));
        // An argument that is neither a component nor a number is refused.
        assertThrows(IllegalArgumentException.class, () -> CbnMinecraftText.convert(Component.translatable("chat.hp", new Object(), 1)));
        assertThrows(IllegalArgumentException.class, () -> CbnMinecraftText.convert(Component.literal("x".repeat(8193))));
    }

    @Test
    void materialTargetIsReservedDrawnOnceLitAndReleasedOnClose() {
        // The byte budget fits exactly one 64x32 target at 4 bytes per pixel, as the next
        // assertion confirms.
        var budget = new GpuResourceBudget(64 * 32 * 4, 4, 256);
        var target = new CbnMaterialTarget(budget, 64, 32);
        assertEquals(64 * 32 * 4, budget.bytes());
        // Even a 1x1 target needs bytes beyond the full budget, so it is refused and the target
        // count stays at 1.
        assertThrows(IllegalStateException.class, () -> new CbnMaterialTarget(budget, 1, 1));
        assertEquals(1, budget.targets());
        var g = new GuiGraphicsExtractor(mc);
        // Nothing is drawn yet because the target has not been updated.
        target.draw(g, 4, 6, 32, 16);
        assertEquals(List.of(), g.drawn, "nothing is shown before the first lit pass");
        var light = new MaterialLight(10, 5, 1, false);
        target.update(light, true);
        target.update(new MaterialLight(10, 5, 1, false), true);
        target.update(new MaterialLight(0, 0, 1, true), false);
        // Three updates give one draw. The second passes an equal light with true, and the third
        // passes a different light with false.
        assertEquals(1, target.draws());
        target.draw(g, 4, 6, 32, 16);
        String drawn = g.drawn.getFirst(); // in window pixels, at GUI scale 2
        // GUI (4,6) 32x16 doubled to window pixels gives 8,12 and 64x32.
        assertTrue(drawn.matches("blit cbn:material/\\d+ 8,12 64x32"), drawn);
        var id = Identifier.parse(drawn.split(" ")[1]);
        assertNotNull(mc.getTextureManager().getTexture(id).getTexture());
        // An update from another thread throws, so offThread gives null.
        assertNull(offThread(() -> { target.update(light, true); return true; }));
        target.close();
        // Closing gives back all 8192 bytes and the target slot.
        assertEquals(List.of(0L, 0), List.of(budget.bytes(), budget.targets()));
        // The texture is also unregistered, so the same id no longer resolves.
        assertNull(mc.getTextureManager().getTexture(id));
        assertThrows(IllegalStateException.class, () -> target.update(light, true));
    }
}
