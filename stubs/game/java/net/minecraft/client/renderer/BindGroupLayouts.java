// Stand-in for the game's bind group layouts, written from this project's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

import java.util.List;

public final class BindGroupLayouts {
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = new BindGroupLayout(List.of("DynamicTransforms"));

    private BindGroupLayouts() {
    }
}
