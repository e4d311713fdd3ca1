// Stand-in for NeoForge's event bus, written from this project's calls.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The listener receives every posted event of that type or a subtype. */
    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Hands the event to its listeners in the order they were added, and returns it. */
    <T extends Event> T post(T event);
}
