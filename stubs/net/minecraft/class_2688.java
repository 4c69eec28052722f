package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** Stand-in for Minecraft's State (class_2688): one combination of property values of an owner. */
@SuppressWarnings("unchecked")
public abstract class class_2688<O, S> {
    protected final O owner;
    private final Map<class_2769<?>, Comparable<?>> entries;
    /** Property → value → the state that differs from this one only there. */
    private final Map<class_2769<?>, Map<Comparable<?>, S>> withTable = new HashMap<>();

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
        this.owner = owner;
        this.entries = entries;
    }

    void createWithTable(Map<Map<class_2769<?>, Comparable<?>>, S> states) {
        for (class_2769<?> property : entries.keySet()) {
            Map<Comparable<?>, S> row = new HashMap<>();
            for (Comparable<?> value : property.getValues()) {
                Map<class_2769<?>, Comparable<?>> key = new LinkedHashMap<>(entries);
                key.put(property, value);
                row.put(value, states.get(key));
            }
            withTable.put(property, row);
        }
    }

    public Map<class_2769<?>, Comparable<?>> getEntries() {
        return entries;
    }

    public boolean method_28498(class_2769<?> property) {
        return entries.containsKey(property);
    }

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = entries.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        Map<Comparable<?>, S> row = withTable.get(property);
        S state = row == null ? null : row.get(value);
        // Minecraft throws one message for a property the state lacks and another for a value it
        // does not allow; this stub reports both alike.
        if (state == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        return state;
    }

    @Override
    public String toString() {
        return owner + (entries.isEmpty() ? "" : entries.entrySet().stream()
                .map(e -> e.getKey() + "=" + valueName(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]")));
    }

    /** The saved name of one of a property's values. */
    static <T extends Comparable<T>> String valueName(class_2769<T> property, Comparable<?> value) {
        return property.name((T) value);
    }
}
