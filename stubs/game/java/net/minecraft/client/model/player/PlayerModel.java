// Stand-in for the game's player model, written from this project's calls.
package net.minecraft.client.model.player;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerModel extends Model<AvatarRenderState> {
    public final ModelPart head, hat, body, jacket, leftArm, leftSleeve, rightArm, rightSleeve, leftLeg, leftPants,
            rightLeg, rightPants;

    public PlayerModel(ModelPart root, boolean slim) {
        super(root);
        head = root.getChild("head"); hat = root.getChild("hat"); body = root.getChild("body"); jacket = root.getChild("jacket");
        leftArm = root.getChild("left_arm"); leftSleeve = root.getChild("left_sleeve");
        rightArm = root.getChild("right_arm"); rightSleeve = root.getChild("right_sleeve");
        leftLeg = root.getChild("left_leg"); leftPants = root.getChild("left_pants");
        rightLeg = root.getChild("right_leg"); rightPants = root.getChild("right_pants");
    }

    /** The outer layers show as the state asks. */
    @Override public void setupAnim(AvatarRenderState state) {
        // Only sets outer-layer visibility; the game's version also rotates head, arms and legs
        // from the state.
        hat.visible = state.showHat; jacket.visible = state.showJacket;
        leftSleeve.visible = state.showLeftSleeve; rightSleeve.visible = state.showRightSleeve;
        leftPants.visible = state.showLeftPants; rightPants.visible = state.showRightPants;
    }
}
