// Stand-in for the game's skin lookup cache, written from this project's calls.
package net.minecraft.client.renderer;

import java.util.function.Supplier;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

/** With no skin server, a profile resolves offline to the default skin of its id. */
public class PlayerSkinRenderCache {
    public Supplier<RenderInfo> createLookup(ResolvableProfile profile) {
        return () -> new RenderInfo(DefaultPlayerSkin.get(profile.id()));
    }

    public static class RenderInfo {
        private final PlayerSkin skin;

        public RenderInfo(PlayerSkin skin) { this.skin = skin; }

        public PlayerSkin playerSkin() { return skin; }
    }
}
