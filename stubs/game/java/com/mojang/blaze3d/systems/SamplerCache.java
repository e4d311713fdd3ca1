// Stand-in for the game's sampler cache, written from this project's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.EnumMap;
import java.util.Map;

public class SamplerCache {
    private final Map<FilterMode, GpuSampler> clamped = new EnumMap<>(FilterMode.class);
    private final Map<FilterMode, GpuSampler> repeated = new EnumMap<>(FilterMode.class);

    public GpuSampler getClampToEdge(FilterMode filter) { return clamped.computeIfAbsent(filter, f -> new GpuSampler(false, f)); }

    public GpuSampler getRepeat(FilterMode filter) { return repeated.computeIfAbsent(filter, f -> new GpuSampler(true, f)); }
}
