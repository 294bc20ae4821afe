/*
 * Listeners match the event's exact class only, not its supertypes; the first listener that throws
 * stops the dispatch, and its error comes back as an IOException.
 */
package com.pb.spectrum.api.event;

/*
 * Stand-in for the host platform's API: the event manager. Dispatches in process, on the caller's
 * thread, to the listeners registered for the event's class.
 */

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalEventManager implements ProductEventManager {

    private final Map<Class<?>, List<ProductEventListener>> listeners = new ConcurrentHashMap<>();

    @Override
    public void registerListener(Class<? extends Serializable> eventType, ProductEventListener listener) {
        listenersOf(eventType).add(listener);
    }

    @Override
    public void unregisterListener(Class<? extends Serializable> eventType, ProductEventListener listener) {
        listenersOf(eventType).remove(listener);
    }

    @Override
    public void dispatch(Serializable event) throws IOException {
        for (ProductEventListener listener : listeners.getOrDefault(event.getClass(), List.of())) {
            try {
                listener.handleEvent(event);
            } catch (Exception e) {
                throw new IOException("Listener failed on " + event.getClass().getName() + ": " + e.getMessage(), e);
            }
        }
    }

    private List<ProductEventListener> listenersOf(Class<?> eventType) {
        return listeners.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>());
    }
}
