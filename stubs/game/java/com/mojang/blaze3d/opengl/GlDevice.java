// Stand-in for the game's OpenGL device, written from this project's calls.
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.DeviceInfo;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** Textures live in memory; passes keep what they are given, as no shader runs here. */
public final class GlDevice implements GpuDevice {
    @Override public DeviceInfo getDeviceInfo() { return () -> "OpenGL"; }

    @Override public CommandEncoder createCommandEncoder() {
        return new CommandEncoder() {
            @Override public RenderPass createRenderPass(Supplier<String> label, GpuTextureView target,
                                                         Optional<Integer> clearColor) {
                clearColor.ifPresent(color -> {
                    int argb = color;
                    ByteBuffer pixels = target.texture().pixels();
                    for (int i = 0; i < pixels.capacity(); i += 4)
                        pixels.put(i, (byte) (argb >> 16)).put(i + 1, (byte) (argb >> 8)).put(i + 2, (byte) argb)
                                .put(i + 3, (byte) (argb >>> 24));
                });
                return new RenderPass() {
                    private final Map<String, GpuBufferSlice> uniforms = new HashMap<>();
                    private RenderPipeline pipeline;
                    @Override public void setPipeline(RenderPipeline value) { pipeline = value; }
                    @Override public void setUniform(String name, GpuBufferSlice value) { uniforms.put(name, value); }
                    // This stub only checks that a pipeline was set; nothing is drawn and the
                    // stored uniforms are never read. The game's OpenGL device issues an actual
                    // draw call.
                    @Override public void draw(int first, int count, int baseVertex, int instances) {
                        if (pipeline == null) throw new IllegalStateException("No pipeline set for " + label.get());
                    }
                    @Override public void close() { }
                };
            }

            // mipLevel and layer are ignored in this stub, while the game's device writes to the
            // given mip level.
            @Override public void writeToTexture(GpuTexture texture, ByteBuffer source, int mipLevel, int layer,
                                                 int x, int y, int width, int height) {
                ByteBuffer pixels = texture.pixels();
                for (int row = 0; row < height; row++)
                    pixels.put(((y + row) * texture.getWidth() + x) * 4, source, source.position() + row * width * 4,
                            width * 4);
            }
        };
    }
}
