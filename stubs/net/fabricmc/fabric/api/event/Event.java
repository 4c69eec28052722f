package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Stand-in for Fabric API's Event: listeners in registration order, all reached through one invoker. */
public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();

    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** The factory builds the invoker over this event; it reads {@link #listeners()} at each call. */
    public Event(Function<Event<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(this);
        ALL.add(this);
    }

    /**
     * A null listener is accepted here, unlike Fabric API, which throws on register.
     */
    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** A snapshot of the listeners, so one may register another while being called. */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }

    /** Forgets every listener of every event (a new session in the same process starts clean). */
    public static void clearAll() {
        for (Event<?> event : ALL) {
            event.listeners.clear();
        }
    }
}
