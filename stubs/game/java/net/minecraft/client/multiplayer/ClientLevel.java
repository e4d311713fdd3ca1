// Stand-in for the game's client world, written from this project's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.TickRateManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final RegistryAccess registries = new RegistryAccess() { };
    private final TickRateManager tickRateManager = new TickRateManager();
    private long gameTime;

    public long getGameTime() { return gameTime; }

    /**
     * A plain setter here; in the game this time comes from the server.
     */
    public void setGameTime(long value) { gameTime = value; }

    public RegistryAccess registryAccess() { return registries; }

    public TickRateManager tickRateManager() { return tickRateManager; }
}
