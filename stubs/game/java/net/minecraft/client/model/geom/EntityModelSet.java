// Stand-in for the game's baked model layers, written from this project's calls.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Knows the player layers: a root holding the twelve parts a player model is made of. */
public class EntityModelSet {
    private static final List<String> PLAYER_PARTS = List.of("head", "hat", "body", "jacket", "left_arm", "left_sleeve",
            "right_arm", "right_sleeve", "left_leg", "left_pants", "right_leg", "right_pants");
    private final Map<ModelLayerLocation, List<String>> layers =
            Map.of(ModelLayers.PLAYER, PLAYER_PARTS, ModelLayers.PLAYER_SLIM, PLAYER_PARTS);

    public ModelPart bakeLayer(ModelLayerLocation location) {
        List<String> parts = layers.get(location);
        if (parts == null) throw new IllegalArgumentException("No model for layer " + location);
        Map<String, ModelPart> children = new LinkedHashMap<>();
        // Parts here hold no cubes, unlike the game's baked layers.
        parts.forEach(name -> children.put(name, new ModelPart(Map.of())));
        return new ModelPart(children);
    }
}
