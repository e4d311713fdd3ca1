// Stand-in for the game's depth/stencil state, written from this project's calls.
package com.mojang.blaze3d.pipeline;

public record DepthStencilState(boolean depthWrite) {
}
