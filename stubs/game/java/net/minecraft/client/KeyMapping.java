// Stand-in for the game's key mapping, written from this project's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> BY_KEY = new HashMap<>();
    private final String name;
    private final Category category;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.category = category;
        key = type.getOrCreate(keyCode);
        ALL.put(name, this);
        resetMapping();
    }

    public String getName() { return name; }

    public Category getCategory() { return category; }

    public boolean isDown() { return down; }

    /** Takes one press counted by click; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return key.type() == InputConstants.Type.KEYSYM ? key.value() == event.key()
                : key.type() == InputConstants.Type.SCANCODE && key.value() == event.scancode();
    }

    public static void set(InputConstants.Key key, boolean down) {
        BY_KEY.getOrDefault(key, List.of()).forEach(mapping -> mapping.down = down);
    }

    /** Counts a press for every mapping on the key. */
    public static void click(InputConstants.Key key) {
        BY_KEY.getOrDefault(key, List.of()).forEach(mapping -> mapping.clickCount++);
    }

    public static void releaseAll() { ALL.values().forEach(mapping -> mapping.down = false); }

    /** Rebuilds the key-to-mapping lookup after mappings change. */
    public static void resetMapping() {
        BY_KEY.clear();
        ALL.values().forEach(mapping -> BY_KEY.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping));
    }

    public record Category(Identifier id) {
        private static final List<Category> CATEGORIES = new ArrayList<>();

        /**
         * A second registration of the same id just adds another entry in this stub, where the
         * game throws IllegalArgumentException for a duplicate category.
         */
        public static Category register(Identifier id) {
            Category category = new Category(id);
            CATEGORIES.add(category);
            return category;
        }
    }
}
