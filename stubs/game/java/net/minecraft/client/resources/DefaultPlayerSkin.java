// Stand-in for the game's default skins, written from this project's calls.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

/** A wide or a slim default skin, chosen by the id. */
public final class DefaultPlayerSkin {
    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        // Only two of the game's default skins.
        boolean slim = (id.hashCode() & 1) == 1;
        Identifier path = Identifier.withDefaultNamespace("textures/entity/player/" + (slim ? "slim/alex" : "wide/steve") + ".png");
        return new PlayerSkin(() -> path, slim ? PlayerModelType.SLIM : PlayerModelType.WIDE);
    }
}
