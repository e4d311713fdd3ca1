// Stand-in for the game's living entity render state, written from this project's calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float scale = 1;
    public float ageScale = 1;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public Pose pose = Pose.STANDING;
}
