// Stand-in for the game's language, written from this project's calls.
package net.minecraft.locale;

/** The selected language; until one is injected, every key reads as its fallback. */
public abstract class Language {
    private static volatile Language instance = new Language() {
        @Override public String getOrDefault(String key, String fallback) { return fallback; }
    };

    public static Language getInstance() { return instance; }

    public static void inject(Language language) { instance = language; }

    public abstract String getOrDefault(String key, String fallback);

    public String getOrDefault(String key) { return getOrDefault(key, key); }
}
