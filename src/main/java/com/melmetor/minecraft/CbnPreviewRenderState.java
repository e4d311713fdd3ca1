/*
 * Base render state for a preview, holding its vertical center and a failure message that is
 * volatile so other threads see writes. Subclasses supply the drawing in submit.
 */
package com.melmetor.minecraft;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

public abstract class CbnPreviewRenderState extends EntityRenderState {
    /// Vertical center of the preview.
    public float centerY = .5f;
    public volatile String failure;
    public abstract void submit(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);
}
