// Stand-in for the game's feature renderer dispatcher, written from this project's calls.
package net.minecraft.client.renderer.feature;

public class FeatureRenderDispatcher {
}
