// Stand-in for the game's tab-list entry, written from this project's calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private final PlayerSkin skin;
    private final boolean showHat;

    /**
     * The skin is passed in fixed here; the game looks it up from the profile.
     */
    public PlayerInfo(GameProfile profile, PlayerSkin skin, boolean showHat) {
        this.profile = profile;
        this.skin = skin;
        this.showHat = showHat;
    }

    public GameProfile getProfile() { return profile; }

    public PlayerSkin getSkin() { return skin; }

    public boolean showHat() { return showHat; }
}
