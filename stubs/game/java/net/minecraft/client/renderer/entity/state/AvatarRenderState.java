// Stand-in for the game's player render state, written from this project's calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends LivingEntityRenderState {
    /**
     * Starts as null here, whereas the game starts it at the default skin.
     */
    public PlayerSkin skin;
    public float speedValue;
    public float swimAmount;
    public boolean isCrouching;
    public boolean isFallFlying;
    public boolean isPassenger;
    public boolean isVisuallySwimming;
    public boolean showHat;
    public boolean showJacket;
    public boolean showLeftSleeve;
    public boolean showRightSleeve;
    public boolean showLeftPants;
    public boolean showRightPants;
}
