// Stand-in for the game's client asset names, written from this project's calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    /** A texture asset and where its image lies. */
    interface Texture {
        Identifier texturePath();
    }
}
