// Stand-in for the game's block, written from this project's calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with its item (null for none), its render shape and its state properties. */
public class Block implements ItemLike {
    private final Item item;
    private final RenderShape shape;
    private final StateDefinition<Block, BlockState> stateDefinition;
    private final BlockState defaultState;

    public Block(Item item, RenderShape shape, Property<?>... properties) {
        this.item = item;
        this.shape = shape;
        stateDefinition = new StateDefinition<>(List.of(properties));
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().getFirst());
        defaultState = new BlockState(this, values);
    }

    /**
     * Gives null for a block without an item, where the game gives air.
     */
    @Override public Item asItem() { return item; }

    public BlockState defaultBlockState() { return defaultState; }

    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /**
     * One shape for every state here.
     */
    public RenderShape getRenderShape(BlockState state) { return shape; }
}
