// Stand-in for the game's entity renderer, written from this project's calls.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Supplier<S> states;

    public EntityRenderer(Supplier<S> states) { this.states = states; }

    /**
     * Left unfilled, unlike the game's.
     */
    public S createRenderState(T entity, float partialTick) { return states.get(); }
}
