// Stand-in for the game's local player, written from this project's calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }
}
