// Stand-in for the game's model feature renderer, written from this project's calls.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** Block-breaking progress drawn over a model. */
    public record CrumblingOverlay(int progress) {
    }
}
