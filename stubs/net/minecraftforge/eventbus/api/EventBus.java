// Stand-in for the host (Forge event bus): calls listeners by event type, synchronously.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class EventBus implements IEventBus {
    private static final Logger LOGGER = LogManager.getLogger("EventBus");
    private final List<Method> methods = new CopyOnWriteArrayList<>();
    private final List<Consumer<Event>> consumers = new CopyOnWriteArrayList<>();

    @Override
    public void register(Class<?> target) {
        for (Method m : target.getDeclaredMethods()) {
            if (!m.isAnnotationPresent(SubscribeEvent.class) || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0]) || !Modifier.isStatic(m.getModifiers())) continue;
            m.setAccessible(true);
            methods.add(m);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Forge works out the consumer's event type and calls it only for such events; here every
        // consumer gets every event.
        consumers.add((Consumer<Event>) listener);
    }

    @Override
    public void post(Event event) {
        for (Method m : methods) {
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                // Forge's post rethrows a listener's exception; this stub logs it and goes on to
                // the next listener.
                m.invoke(null, event);
            } catch (InvocationTargetException e) {
                LOGGER.error("Listener {} failed on {}", m, event.getClass().getName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                LOGGER.error("Listener {} not callable", m, e);
            }
        }
        // The type of a consumer is erased: its own cast refuses events of other types before our frame.
        for (Consumer<Event> c : consumers) {
            try {
                c.accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] st = e.getStackTrace();
                if (st.length == 0 || !st[0].getClassName().equals(EventBus.class.getName())) {
                    LOGGER.error("Listener failed on {}", event.getClass().getName(), e);
                }
            } catch (RuntimeException e) {
                LOGGER.error("Listener failed on {}", event.getClass().getName(), e);
            }
        }
    }
}
