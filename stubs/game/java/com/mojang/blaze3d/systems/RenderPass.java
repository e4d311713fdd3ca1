// Stand-in for the game's render pass, written from this project's calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;

public interface RenderPass extends AutoCloseable {
    void setPipeline(RenderPipeline pipeline);

    void setUniform(String name, GpuBufferSlice value);

    void draw(int firstVertex, int vertexCount, int baseVertex, int instanceCount);

    @Override void close();
}
