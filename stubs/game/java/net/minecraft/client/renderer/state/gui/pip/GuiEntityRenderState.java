// Stand-in for the game's picture-in-picture entity state, written from this project's calls.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record GuiEntityRenderState(EntityRenderState renderState, Vector3f translation, Quaternionf rotation,
                                   Quaternionf cameraRotation, int x0, int y0, int x1, int y1, float scale,
                                   ScreenRectangle scissorArea, ScreenRectangle bounds)
        implements PictureInPictureRenderState {
}
