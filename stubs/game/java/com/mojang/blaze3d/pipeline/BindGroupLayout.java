// Stand-in for the game's bind group layout, written from this project's calls.
package com.mojang.blaze3d.pipeline;

import java.util.List;

public record BindGroupLayout(List<String> uniforms) {
}
