// Stand-in for the game's GPU buffer slice, written from this project's calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** Uniform data as written for one draw. */
public record GpuBufferSlice(ByteBuffer data) {
}
