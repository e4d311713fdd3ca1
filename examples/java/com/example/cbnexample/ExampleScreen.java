package com.example.cbnexample;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melmetor.browser.AssetDocument;
import com.melmetor.browser.AssetResolver;
import com.melmetor.browser.AsyncBrowser;
import com.melmetor.core.BindingPatch;
import com.melmetor.minecraft.CbnAssets;
import com.melmetor.minecraft.CbnScreen;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The example's screen: its page is assets/cbnexample/cbn/main.html, shown with the mod's state. */
public class ExampleScreen extends CbnScreen {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExampleMod.ID);
    private static final AssetResolver ASSETS = CbnAssets.bundled(ExampleMod.ID, ExampleMod.ID, ExampleScreen.class);

    public ExampleScreen(Screen parent) { super(parent, Minecraft.getInstance().gameDirectory.toPath()); }

    /** Not used: assetDocument() gives the page. */
    @Override protected String html() { return null; }

    @Override protected AssetDocument assetDocument() throws IOException {
        return ASSETS.document("cbn-assets://cbnexample/main.html", List.of());
    }

    @Override protected void configureBrowser(AsyncBrowser browser) { greet(); }

    @Override protected String stateJson() {
        JsonObject state = new JsonObject();
        state.addProperty("tick", ExampleMod.ticks);
        state.addProperty("count", ExampleMod.count);
        state.addProperty("name", ExampleMod.name);
        return state.toString();
    }

    /** A batch of the page's commands: "add" counts one, "rename" takes the typed name; all are logged. */
    @Override protected void commands(String json) {
        for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
            JsonObject command = element.getAsJsonObject();
            LOGGER.info("page: {}", command);
            switch (command.get("type").getAsString()) {
                case "add" -> ExampleMod.count++;
                case "rename" -> {
                    ExampleMod.name = command.get("name").getAsString();
                    greet();
                }
                default -> { }
            }
        }
    }

    @Override protected void saveChanges() { LOGGER.info("screen closed with count {} and name '{}'", ExampleMod.count, ExampleMod.name); }

    /** The page shows the greeting through its data-bind="example.greeting" element. */
    private void greet() {
        publishBindings(new BindingPatch(Map.of("example.greeting",
                ExampleMod.name.isEmpty() ? "Hello! Type a name and press Enter." : "Hello, " + ExampleMod.name + "!")));
    }
}
