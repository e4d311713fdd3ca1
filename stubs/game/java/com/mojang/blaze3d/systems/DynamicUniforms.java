// Stand-in for the game's per-draw uniform writer, written from this project's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicUniforms {
    /** Packs the block std140-style: model-view matrix, colour, offset (padded to 16 bytes), texture matrix. */
    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset,
                                         Matrix4fc textureMatrix) {
        ByteBuffer data = ByteBuffer.allocateDirect(160).order(ByteOrder.nativeOrder());
        modelView.get(0, data);
        colorModulator.get(64, data);
        modelOffset.get(80, data);
        textureMatrix.get(96, data);
        return new GpuBufferSlice(data);
    }
}
