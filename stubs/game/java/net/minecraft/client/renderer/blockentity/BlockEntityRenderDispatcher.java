// Stand-in for the game's block entity renderers, written from this project's calls.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Renderers by block entity class; null for a class with none. */
public class BlockEntityRenderDispatcher {
    private final Map<Class<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    public <E extends BlockEntity> void register(Class<E> type, BlockEntityRenderer<E, ?> renderer) { renderers.put(type, renderer); }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E entity) {
        // Keyed by exact class; the game keys by type.
        return (BlockEntityRenderer<E, S>) renderers.get(entity.getClass());
    }
}
