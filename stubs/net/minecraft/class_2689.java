package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/** Stand-in for Minecraft's StateManager (class_2689): every state of an owner, one per value combination. */
public class class_2689<O, S extends class_2688<O, S>> {
    private final List<S> states = new ArrayList<>();

    private class_2689(O owner, List<class_2769<?>> properties,
                       BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
        List<Map<class_2769<?>, Comparable<?>>> combos = List.of(new LinkedHashMap<>());
        for (class_2769<?> property : properties) {
            List<Map<class_2769<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<class_2769<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getValues()) {
                    Map<class_2769<?>, Comparable<?>> entries = new LinkedHashMap<>(combo);
                    entries.put(property, value);
                    next.add(entries);
                }
            }
            combos = next;
        }
        Map<Map<class_2769<?>, Comparable<?>>, S> byEntries = new HashMap<>();
        for (Map<class_2769<?>, Comparable<?>> entries : combos) {
            S state = factory.apply(owner, Collections.unmodifiableMap(entries));
            states.add(state);
            byEntries.put(entries, state);
        }
        states.forEach(s -> s.createWithTable(byEntries));
    }

    /** The first state: every property at its first value. */
    public S method_11664() {
        return states.get(0);
    }

    public List<S> getStates() {
        return states;
    }

    /** Stand-in for StateManager.Builder (class_2690). */
    public static class class_2690<O, S extends class_2688<O, S>> {
        private final O owner;
        private final List<class_2769<?>> properties = new ArrayList<>();

        public class_2690(O owner) {
            this.owner = owner;
        }

        /**
         * Only a repeated property is rejected here. Minecraft's builder also rejects invalid
         * property names, properties with fewer than two values, and a second property with the
         * same name.
         */
        public class_2690<O, S> method_11667(class_2769<?>... properties) {
            for (class_2769<?> property : properties) {
                if (this.properties.contains(property)) {
                    throw new IllegalArgumentException("Duplicate property " + property + " on " + owner);
                }
                this.properties.add(property);
            }
            return this;
        }

        public class_2689<O, S> build(BiFunction<O, Map<class_2769<?>, Comparable<?>>, S> factory) {
            return new class_2689<>(owner, properties, factory);
        }
    }
}
