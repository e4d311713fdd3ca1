// Stand-in for the game's world preset, written from this project's calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}
