// Stand-in for the game's client game mode, written from this project's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    /** Container inputs handed to the server, oldest first. */
    public final List<Input> inputs = new ArrayList<>();
    private GameType mode;

    public MultiPlayerGameMode(GameType mode) { this.mode = mode; }

    public GameType getPlayerMode() { return mode; }

    public void setLocalMode(GameType value) { mode = value; }

    public boolean isSpectator() { return mode == GameType.SPECTATOR; }

    /**
     * Only records; the game's also applies the click to the menu.
     */
    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        inputs.add(new Input(containerId, slot, button, input));
    }

    public record Input(int containerId, int slot, int button, ContainerInput input) {
    }
}
