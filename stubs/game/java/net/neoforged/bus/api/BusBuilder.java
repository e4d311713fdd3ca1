// Stand-in for NeoForge's event bus builder, written from this project's calls.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() { return new BusBuilder(); }

    public IEventBus build() {
        return new IEventBus() {
            private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();

            @Override public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
                listeners.add(event -> { if (eventType.isInstance(event)) listener.accept(eventType.cast(event)); });
            }

            @Override public <T extends Event> T post(T event) {
                // Adding order only; NeoForge also orders by priority and stops cancelled events.
                listeners.forEach(listener -> listener.accept(event));
                return event;
            }
        };
    }
}
