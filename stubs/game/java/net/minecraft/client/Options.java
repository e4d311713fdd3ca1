// Stand-in for the game's options, written from this project's calls.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.tutorial.TutorialSteps;

public class Options {
    public boolean pauseOnLostFocus = true;
    public TutorialSteps tutorialStep = TutorialSteps.MOVEMENT;
    /** The key mappings the controls list shows; the stand-in game has none of its own. */
    public final KeyMapping[] keyMappings = {};
    private final File file;
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>("enableVsync", true, Boolean::valueOf);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("maxFps", 120, Integer::valueOf);
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("guiScale", 0, Integer::valueOf);
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12, Integer::valueOf);
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit =
            new OptionInstance<>("inactivityFpsLimit", InactivityFpsLimit.AFK, InactivityFpsLimit::valueOf);

    public Options(File gameDirectory) { file = new File(gameDirectory, "options.txt"); }

    public OptionInstance<Boolean> enableVsync() { return enableVsync; }

    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }

    /** 0 picks the largest scale that still fits the window. */
    public OptionInstance<Integer> guiScale() { return guiScale; }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() { return inactivityFpsLimit; }

    /** Reads "name:value" lines of options.txt in the game directory, when there is one. */
    public void load() {
        if (!file.isFile()) return;
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                int colon = line.indexOf(':');
                for (OptionInstance<?> option : List.of(enableVsync, framerateLimit, guiScale, renderDistance, inactivityFpsLimit))
                    if (colon > 0 && option.name.equals(line.substring(0, colon))) apply(option, line.substring(colon + 1));
            }
        } catch (IOException e) {
            // A read error or a bad value throws here, while the game logs the failed load and
            // goes on.
            throw new UncheckedIOException(e);
        }
    }

    private static <T> void apply(OptionInstance<T> option, String text) { option.set(option.parser.apply(text.trim())); }
}
