/*
 * Renders a lighting material into an offscreen RGBA8 texture and draws that texture into the GUI.
 * The constructor reserves a budget lease, allocates the target and registers an alias of its
 * color texture under a unique id, so GUI blits can reference it by that id. update repaints the
 * texture only when it is visible and the light differs from the last painted one, and draw does
 * nothing until a paint has succeeded. Every call must come from the creating thread, and that
 * thread must be the render thread. close releases the registration, then the GPU buffers, then
 * the lease, and each later step still runs if an earlier one fails.
 */
package com.melmetor.minecraft;

import com.melmetor.core.GpuResourceBudget;
import com.melmetor.core.MaterialLight;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class CbnMaterialTarget implements AutoCloseable {
    /**
     * Shared counter that gives each instance its own texture id, so several targets can be
     * registered at the same time.
     */
    private static final AtomicLong IDS = new AtomicLong();
    private static final RenderPipeline PIPELINE = RenderPipeline.builder(RenderPipelines.POST_PROCESSING_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath("cbn", "pipeline/material"))
            .withVertexShader("core/screenquad").withFragmentShader(Identifier.fromNamespaceAndPath("cbn", "core/material"))
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS).withDepthStencilState(Optional.empty()).build();
    private final Thread owner = Thread.currentThread();
    private final GpuResourceBudget.Lease lease;
    private final Identifier id = Identifier.fromNamespaceAndPath("cbn", "material/" + IDS.incrementAndGet());
    private final TextureTarget target;
    /**
     * The last light that was painted, which stays null until the first successful update and so
     * keeps draw idle until then.
     */
    private MaterialLight rendered;
    private boolean closed;
    private long draws;

    /**
     * Exposes the target's color texture, view and a clamped linear sampler to the texture
     * manager; its close only drops these references, and the GPU memory is freed by
     * destroyBuffers in the outer close.
     */
    private static final class TextureAlias extends AbstractTexture {
        TextureAlias(TextureTarget target) {
            texture = target.getColorTexture();
            textureView = target.getColorTextureView();
            sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
        }
        @Override public void close() { texture = null; textureView = null; sampler = null; }
    }

    public CbnMaterialTarget(GpuResourceBudget budget, int width, int height) {
        // The thread check runs before the lease is reserved, so a wrong-thread call takes no
        // budget; allocated lives outside the try so the catch can free a half-built target.
        check(); lease = budget.reserve(width, height); TextureTarget allocated = null;
        try {
            allocated = new TextureTarget("CBN SDF material", width, height, false, GpuFormat.RGBA8_UNORM);
            Minecraft.getInstance().getTextureManager().register(id, new TextureAlias(allocated));
            target = allocated;
        } catch (RuntimeException | Error ex) {
            // Any failure while freeing the buffers is attached to the original error, and the
            // lease is returned in the finally block whatever happens.
            try { if (allocated != null) allocated.destroyBuffers(); } catch (RuntimeException cleanup) { ex.addSuppressed(cleanup); } finally { lease.close(); }
            throw ex;
        }
    }

    public void update(MaterialLight light, boolean visible) {
        check(); if (closed) throw new IllegalStateException("Material target closed");
        // Hidden calls store nothing, so the next visible call repaints even when the light has
        // not changed since then.
        if (!visible || light.equals(rendered)) return;
        // The light's x, y and strength go into the color-modulator vector, and the last matrix
        // carries the target size on its diagonal plus a sign for recessed lights, e.g. a 256×128
        // recessed light gives m00=256, m11=128 and m22=-1.
        GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms().writeTransform(new Matrix4f(),
                new Vector4f(0.55f, 0.58f, 0.65f, 1), new Vector3f(light.x(), light.y(), light.strength()),
                new Matrix4f().m00(target.width).m11(target.height).m22(light.recessed() ? -1 : 1));
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "CBN material lighting", target.getColorTextureView(), Optional.empty())) {
            // Three vertices are drawn with the screenquad vertex shader and no vertex buffer is
            // bound.
            pass.setPipeline(PIPELINE); RenderSystem.bindDefaultUniforms(pass); pass.setUniform("DynamicTransforms", uniforms); pass.draw(3, 1, 0, 0);
        }
        // This is recorded only after the pass closes without error, so a failed paint is retried
        // on the next update.
        rendered = light; ++draws;
    }

    public long draws() { check(); return draws; }
    public void draw(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        check(); if (closed || rendered == null) return;
        // Samples the whole target (origin 0,0, size width×height of the target) and stretches it
        // into the requested GUI rectangle.
        g.blit(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, id, x, y, 0, 0, width, height, target.width, target.height, target.width, target.height);
    }
    private void check() { if (Thread.currentThread() != owner || !RenderSystem.isOnRenderThread()) throw new IllegalStateException("Material target belongs to render thread"); }
    @Override public void close() {
        // closed is set before cleanup starts, so a second close is a no-op even when the first
        // one threw.
        check(); if (closed) return; closed = true;
        try { Minecraft.getInstance().getTextureManager().release(id); } finally { try { target.destroyBuffers(); } finally { lease.close(); } }
    }
}
