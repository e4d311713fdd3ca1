// Stand-in for the game's block state definition, written from this project's calls.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties;

    public StateDefinition(List<Property<?>> properties) {
        this.properties = properties.stream().collect(Collectors.toMap(Property::getName, Function.identity()));
    }

    /** The property of that name, or null. */
    public Property<?> getProperty(String name) { return properties.get(name); }
}
