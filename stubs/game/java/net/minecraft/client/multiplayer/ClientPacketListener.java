// Stand-in for the game's connection, written from this project's calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;

/** Holds the tab list and keeps every packet sent, as the stand-in has no server. */
public class ClientPacketListener {
    public final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    public final List<Packet<?>> sent = new ArrayList<>();

    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }

    public PlayerInfo getPlayerInfo(String name) {
        return players.values().stream().filter(info -> info.getProfile().name().equals(name)).findFirst().orElse(null);
    }

    public void send(Packet<?> packet) { sent.add(packet); }
}
