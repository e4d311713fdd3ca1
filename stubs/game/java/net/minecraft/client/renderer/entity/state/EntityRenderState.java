// Stand-in for the game's entity render state, written from this project's calls.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class EntityRenderState {
    public float ageInTicks;
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public float shadowRadius;
    public final List<Object> shadowPieces = new ArrayList<>();
    public int outlineColor;
    public Component nameTag;
    public Component scoreText;
    public boolean displayFireAnimation;
    public List<Object> leashStates;
}
