/*
 * Holds formatted translation bindings built from a key map. On each update it refreshes them
 * against the game's current Language, resolving keys through getOrDefault and delivering results
 * through the browser's bindings method, and it closes the wrapped bindings on close.
 */
package com.melmetor.minecraft;

import com.melmetor.browser.AsyncBrowser;
import com.melmetor.core.FormattedLocalizedBindings;

import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;

/** Formatted translation bindings refreshed against the current game language. */
public final class CbnFormattedLocalization implements AutoCloseable {

    private final FormattedLocalizedBindings formatted;

    public CbnFormattedLocalization(final Map<String, String> translationKeys) {
        formatted = new FormattedLocalizedBindings(translationKeys);
    }

    public boolean update(final AsyncBrowser browser, final Map<String, List<String>> formatArguments) {
        // Looked up on every call, so a language change takes effect at the next update.
        final Language language = Language.getInstance();
        return formatted.refresh(
                language, formatArguments, language::getOrDefault, browser::bindings);
    }

    @Override
    public void close() {
        formatted.close();
    }
}
