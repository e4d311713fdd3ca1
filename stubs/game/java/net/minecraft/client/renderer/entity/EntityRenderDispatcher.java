// Stand-in for the game's entity renderers, written from this project's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Picks the renderer of an entity's nearest class: players, other living entities, any entity. */
public class EntityRenderDispatcher {
    private final Map<Class<?>, EntityRenderer<?, ?>> renderers = new LinkedHashMap<>();

    public EntityRenderDispatcher() {
        renderers.put(AbstractClientPlayer.class, new EntityRenderer<AbstractClientPlayer, AvatarRenderState>(AvatarRenderState::new));
        renderers.put(LivingEntity.class, new EntityRenderer<LivingEntity, LivingEntityRenderState>(LivingEntityRenderState::new));
        renderers.put(Entity.class, new EntityRenderer<Entity, EntityRenderState>(EntityRenderState::new));
    }

    @SuppressWarnings("unchecked")
    public <E extends Entity> EntityRenderer<? super E, ?> getRenderer(E entity) {
        // Walks superclasses only, so a RemotePlayer gets the player renderer; the game picks
        // renderers by entity type instead.
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass())
            if (renderers.containsKey(type)) return (EntityRenderer<? super E, ?>) renderers.get(type);
        return null;
    }

    /** The stand-in's renderers have no models; a state is submitted as nothing. */
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack pose, SubmitNodeCollector collector) {
    }
}
