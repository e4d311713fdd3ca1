// Stand-in for the game's option value, written from this project's calls.
package net.minecraft.client;

import java.util.function.Function;

public class OptionInstance<T> {
    final String name;
    final Function<String, T> parser;
    private T value;

    OptionInstance(String name, T initial, Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
        value = initial;
    }

    public T get() { return value; }

    /**
     * Stored as given; the game's set checks the value and runs the option's update callback.
     */
    public void set(T value) { this.value = value; }
}
