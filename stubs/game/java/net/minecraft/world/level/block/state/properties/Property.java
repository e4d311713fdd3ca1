// Stand-in for the game's block state property, written from this project's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public Class<T> type() { return type; }

    public abstract List<T> getPossibleValues();

    /** The value written as text, if it is one of this property's values. */
    public abstract Optional<T> getValue(String text);
}
