// Stand-in for the game's GPU sampler, written from this project's calls.
package com.mojang.blaze3d.textures;

public record GpuSampler(boolean repeat, FilterMode filter) {
}
