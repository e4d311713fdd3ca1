/*
 * Supplies a player skin for a preview and draws it either as a posed 3D player model or as a flat
 * sprite assembled from regions of the skin texture. The skin comes first from the local player or
 * a player known to the current connection, then from a skin-cache lookup created in the
 * constructor, and otherwise from a default skin derived from the profile string. The constructor
 * limits new lookups through two static collections shared by all instances: timestamps of recent
 * queries and a bounded set of recently queried profiles. extract fills an AvatarRenderState and
 * returns a render state whose submit draws a lazily baked model, while sprite blits texture
 * pieces under the GUI pose.
 */
package com.melmetor.minecraft;

import com.melmetor.core.PreviewOptions;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.PlayerSkinRenderCache;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

/// Renders a player preview as a posed model or a flat skin sprite for a preview profile.
final class CbnPlayerPreview {
    /**
     * Timestamps from System.nanoTime of new profile lookups, oldest first. Entries older than 60
     * seconds are dropped before each check, so at most eight remain.
     */
    private static final ArrayDeque<Long> PROFILE_QUERIES = new ArrayDeque<>();
    /**
     * Insertion-ordered, so the first-added profile is the one evicted. A profile still in this
     * set is not counted against the rate limit again.
     */
    private static final LinkedHashSet<String> RECENT_PROFILES = new LinkedHashSet<>();
    private final PreviewOptions options;
    /**
     * Null when the profile is empty or was resolvable through the connection at construction
     * time, and skin() then falls back without it.
     */
    private final Supplier<PlayerSkinRenderCache.RenderInfo> lookup;
    /**
     * The model set the cached models were baked from, compared by identity in extract.
     */
    private EntityModelSet modelSet;
    private PreviewModel slim;
    private PreviewModel normal;

    CbnPlayerPreview(PreviewOptions options) {
        this.options = options;
        Minecraft mc = Minecraft.getInstance();
        // Only a non-empty profile that the connection cannot resolve and that is not in the
        // recent set counts. With eight timestamps all younger than 60 s, a ninth new profile
        // throws; once the oldest is more than 60_000_000_000 ns old it is removed and the query
        // proceeds.
        if (!options.profile().isEmpty() && connectedSkin() == null && !RECENT_PROFILES.contains(options.profile())) {
            long now = System.nanoTime();
            while (!PROFILE_QUERIES.isEmpty() && now - PROFILE_QUERIES.peekFirst() > 60_000_000_000L) PROFILE_QUERIES.removeFirst();
            if (PROFILE_QUERIES.size() >= 8) throw new IllegalArgumentException("Player lookup limit: eight new profiles per minute");
            PROFILE_QUERIES.addLast(now);
            RECENT_PROFILES.add(options.profile());
            // When a 33rd profile is added, the oldest is removed, keeping 32.
            if (RECENT_PROFILES.size() > 32) RECENT_PROFILES.remove(RECENT_PROFILES.iterator().next());
        }
        // A profile containing "-" is parsed as a UUID, and UUID.fromString throws on a malformed
        // value. Any other profile is looked up by name.
        lookup = !options.profile().isEmpty() && connectedSkin() == null ? mc.playerSkinRenderCache().createLookup(options.profile().contains("-")
            ? ResolvableProfile.createUnresolved(UUID.fromString(options.profile()))
            : ResolvableProfile.createUnresolved(options.profile())) : null;
    }

    /**
     * An empty profile, or one equal to the local player's UUID or name ignoring case, gives the
     * local player's skin. Otherwise the connection is asked by UUID or name, and null comes back
     * without a connection or a matching entry.
     */
    private PlayerSkin connectedSkin() {
        Minecraft mc = Minecraft.getInstance();
        if (options.profile().isEmpty() || options.profile().equalsIgnoreCase(mc.player.getUUID().toString())
            || options.profile().equalsIgnoreCase(mc.player.getGameProfile().name())) {
            return mc.player.getSkin();
        }
        ClientPacketListener connection = mc.getConnection();
        PlayerInfo info = connection == null ? null
            : options.profile().contains("-") ? connection.getPlayerInfo(UUID.fromString(options.profile()))
            : connection.getPlayerInfo(options.profile());
        return info == null ? null : info.getSkin();
    }

    /**
     * The connection's skin wins. Without a lookup, a default skin is chosen from the UUID, or for
     * a name from a name-based UUID of its UTF-8 bytes, so the same name always gets the same
     * default.
     */
    PlayerSkin skin() {
        PlayerSkin connected = connectedSkin();
        return connected != null
            ? connected
            : lookup == null
            ? DefaultPlayerSkin.get(options.profile().contains("-") ? UUID.fromString(options.profile()) : UUID.nameUUIDFromBytes(options.profile().getBytes(StandardCharsets.UTF_8)))
            : lookup.get().playerSkin();
    }
    /**
     * "slim" forces slim arms, "auto" follows the skin's model type, and any other value uses the
     * wide model.
     */
    private boolean slim(PlayerSkin skin) { return options.model().equals("slim") || options.model().equals("auto") && skin.model() == PlayerModelType.SLIM; }

    CbnPreviewRenderState extract(AvatarRenderState state, double seconds) {
        Minecraft mc = Minecraft.getInstance(); PlayerSkin skin = skin(); boolean narrow = slim(skin);
        // When the entity model set is replaced, both cached models are discarded so they are
        // baked again from the new set.
        if (modelSet != mc.getEntityModels()) { modelSet = mc.getEntityModels(); normal = null; slim = null; }
        if (narrow && slim == null) slim = new PreviewModel(modelSet.bakeLayer(ModelLayers.PLAYER_SLIM), true, options.parts());
        if (!narrow && normal == null) normal = new PreviewModel(modelSet.bakeLayer(ModelLayers.PLAYER), false, options.parts());
        PreviewModel model = narrow ? slim : normal;
        // ageInTicks runs at 20 per second and walkAnimationPos at 6 per second; at 2.5 s they are
        // 50 and 15. The limbs swing only for "walking", because every other pose gets speed 0.
        state.skin = skin; state.ageInTicks = (float) (seconds * 20); state.speedValue = 1; state.ageScale = 1; state.scale = 1; state.bodyRot = 180;
        state.xRot = 0; state.yRot = 0; state.walkAnimationPos = (float) (seconds * 6); state.walkAnimationSpeed = options.pose().equals("walking") ? .65f : 0;
        state.isPassenger = options.pose().equals("sitting"); state.isCrouching = options.pose().equals("crouching"); state.pose = Pose.STANDING; state.isVisuallySwimming = false;
        state.isFallFlying = false; state.swimAmount = 0; state.showRightSleeve = true; state.showLeftSleeve = true;
        state.showRightPants = true; state.showLeftPants = true; state.showJacket = true; state.showHat = true;
        // submit keeps this call's model, skin and state object, so the returned state always
        // draws with them.
        CbnPreviewRenderState result = new CbnPreviewRenderState() { @Override public void submit(PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
            // The negative X and Y scale mirrors the model, and the translation then shifts it
            // 1.501 units along the flipped Y axis.
            pose.scale(-1, -1, 1); pose.translate(0, -1.501, 0);
            collector.submitModel(model, state, pose, RenderTypes.entityTranslucent(skin.body().texturePath()), 15728880, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
        } };
        // Only the exact value "head" gets the small 0.6 box centered at 1.75. A list such as
        // "head,body" uses the full 0.8 by 1.9 box centered at 0.9.
        result.boundingBoxHeight = options.parts().equals("head") ? .6f : 1.9f;
        result.boundingBoxWidth = options.parts().equals("head") ? .6f : .8f; result.centerY = options.parts().equals("head") ? 1.75f : .9f;
        return result;
    }

    void sprite(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        PlayerSkin skin = skin(); boolean slim = slim(skin); Identifier texture = skin.body().texturePath();
        boolean face = options.sprite().equals("face");
        // Fits 8 by 8 face texels or a 16 by 32 body into the area with a 20% margin. For a 64 by
        // 64 area the body scale is min(4, 2) * 0.8 = 1.6, giving 25.6 by 51.2, centered at
        // offsets 19.2 and 6.4.
        float scale = Math.min(width / (face ? 8f : 16f), height / (face ? 8f : 32f)) * 0.8f;
        g.pose().pushMatrix();
        // popMatrix sits in finally so that the early return in the face branch also restores the
        // pose.
        try {
            g.pose().translate(x + (width - (face ? 8 : 16) * scale) / 2, y + (height - (face ? 8 : 32) * scale) / 2);
            g.pose().scale(scale, scale);
            if (face) {
                // Each region is drawn twice at the same spot, the second texture region over the
                // first.
                piece(g, texture, 0, 0, 8, 8, 8, 8); piece(g, texture, 0, 0, 8, 8, 40, 8); return;
            }
            piece(g, texture, 4, 0, 8, 8, 8, 8); piece(g, texture, 4, 0, 8, 8, 40, 8);
            piece(g, texture, 4, 8, 8, 12, 20, 20); piece(g, texture, 4, 8, 8, 12, 20, 36);
            // Arms are 3 texels wide on slim skins and 4 otherwise. One arm ends at x 4, where the
            // torso begins, and the other starts at x 12, where the torso ends.
            int arm = slim ? 3 : 4; piece(g, texture, 4 - arm, 8, arm, 12, 44, 20);
            piece(g, texture, 4 - arm, 8, arm, 12, 44, 36);
            piece(g, texture, 12, 8, arm, 12, 36, 52); piece(g, texture, 12, 8, arm, 12, 52, 52);
            piece(g, texture, 4, 20, 4, 12, 4, 20); piece(g, texture, 4, 20, 4, 12, 4, 36);
            piece(g, texture, 8, 20, 4, 12, 20, 52); piece(g, texture, 8, 20, 4, 12, 4, 52);
        } finally {
            g.pose().popMatrix();
        }
    }

    /**
     * Copies a w by h texel region at (u, v) of a 64 by 64 texture to (x, y), one texel per scaled
     * unit.
     */
    private static void piece(GuiGraphicsExtractor g, Identifier skin, int x, int y, int w, int h, int u, int v) {
        g.blit(RenderPipelines.GUI_TEXTURED, skin, x, y, u, v, w, h, 64, 64);
    }

    /**
     * All parts are made visible before the parent's setupAnim so that parts hidden on an earlier
     * frame come back. Unless "all" is listed, each name shows a base part and its overlay
     * together.
     */
    private static final class PreviewModel extends PlayerModel {
        private final Set<String> parts;
        /**
         * Names are matched exactly with no trimming, so " body" matches nothing. An empty string
         * splits to one empty entry, which hides every part.
         */
        PreviewModel(ModelPart root, boolean slim, String parts) { super(root, slim); this.parts = Set.copyOf(Arrays.asList(parts.split(","))); }
        @Override public void setupAnim(AvatarRenderState state) {
            allParts().forEach(p -> p.visible = true); super.setupAnim(state); if (parts.contains("all")) return;
            head.visible = hat.visible = parts.contains("head");
            body.visible = jacket.visible = parts.contains("body");
            leftArm.visible = leftSleeve.visible = parts.contains("left_arm");
            rightArm.visible = rightSleeve.visible = parts.contains("right_arm");
            leftLeg.visible = leftPants.visible = parts.contains("left_leg");
            rightLeg.visible = rightPants.visible = parts.contains("right_leg");
        }
    }
}
