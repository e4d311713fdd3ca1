// Stand-in for the game's render types, written from this project's calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent", texture); }
}
