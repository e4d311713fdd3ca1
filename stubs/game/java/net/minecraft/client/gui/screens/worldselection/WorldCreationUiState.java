// Stand-in for the game's world creation settings, written from this project's calls.
package net.minecraft.client.gui.screens.worldselection;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;

public class WorldCreationUiState {
    /**
     * Only two presets here, normal and flat, whereas the game builds this list from its world
     * preset registry.
     */
    private final List<WorldTypeEntry> presets = List.of(
            new WorldTypeEntry(new Holder.Reference<>(WorldPresets.NORMAL, new WorldPreset())),
            new WorldTypeEntry(new Holder.Reference<>(WorldPresets.FLAT, new WorldPreset())));
    private String name = "New World";
    private boolean generateStructures = true;
    private boolean allowCommands;
    private SelectedGameMode gameMode = SelectedGameMode.SURVIVAL;
    private Difficulty difficulty = Difficulty.NORMAL;
    private WorldTypeEntry worldType = presets.getFirst();

    public List<WorldTypeEntry> getNormalPresetList() { return presets; }

    /**
     * These setters only store the value and notify no listeners as the game's do; only the game
     * mode is ever read back.
     */
    public void setName(String name) { this.name = name; }

    public void setGenerateStructures(boolean value) { generateStructures = value; }

    public void setAllowCommands(boolean value) { allowCommands = value; }

    public void setGameMode(SelectedGameMode value) { gameMode = value; }

    public SelectedGameMode gameMode() { return gameMode; }

    public void setDifficulty(Difficulty value) { difficulty = value; }

    public void setWorldType(WorldTypeEntry value) { worldType = value; }

    public enum SelectedGameMode {
        SURVIVAL, HARDCORE, CREATIVE
    }

    public record WorldTypeEntry(Holder<WorldPreset> preset) {
    }
}
