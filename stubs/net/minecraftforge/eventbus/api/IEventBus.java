// Stand-in for the host (Forge event bus).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Registers the static @SubscribeEvent methods of a class. */
    void register(Class<?> target);

    <T extends Event> void addListener(Consumer<T> listener);

    /** Calls every listener whose event type matches, on the posting thread. */
    void post(Event event);
}
