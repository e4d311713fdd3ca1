/*
 * Holds translation keys in a LocalizedBindings and, on update, resolves them through the game's
 * current language and pushes the result to a browser's bindings.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.core.LocalizedBindings;

import java.util.Map;

import net.minecraft.locale.Language;

/** Minecraft-aware translation keys resolved through the game's active language objects. */
public final class CbnLocalization implements AutoCloseable {
    private final LocalizedBindings bindings;

    public CbnLocalization(Map<String, String> keys) {
        bindings = new LocalizedBindings(keys);
    }

    public boolean update(AsyncBrowser browser) {
        // Read on every call, so a language switch is picked up by the next update.
        Language language = Language.getInstance();
        return bindings.refresh(language, language::getOrDefault, browser::bindings);
    }

    @Override public void close() { bindings.close(); }
}
