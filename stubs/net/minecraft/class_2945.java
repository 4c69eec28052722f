package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Minecraft's DataTracker (class_2945): an entity's tracked values by slot, with the changed ones
 * collected for the client world.
 */
public class class_2945 {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Object[] values;
    private final boolean[] dirty;
    private final class_2940<?>[] keys;

    private class_2945(class_2940<?>[] keys, Object[] values) {
        this.keys = keys;
        this.values = values;
        this.dirty = new boolean[values.length];
    }

    /** Gives the next slot of the class: slots continue those of its superclasses. */
    public static <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> handler) {
        int id = lastId(entityClass) + 1;
        LAST_ID.put(entityClass, id);
        return handler.create(id);
    }

    private static int lastId(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) {
            Integer last = LAST_ID.get(c);
            if (last != null) {
                return last;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> data) {
        return (T) values[data.id()];
    }

    public <T> void method_12778(class_2940<T> data, T value) {
        if (!Objects.equals(values[data.id()], value)) {
            values[data.id()] = value;
            dirty[data.id()] = true;
        }
    }

    /** One tracked value as sent to the client world. */
    public record Value(int id, Object value) {
    }

    /** Copies of the values changed since the last call (all of them if {@code all}), clearing the marks. */
    public List<Value> takeChanges(boolean all) {
        List<Value> out = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            if (all || dirty[i]) {
                out.add(new Value(i, copy(keys[i], values[i])));
            }
            if (!all) {
                dirty[i] = false;
            }
        }
        return out;
    }

    /** Applies values received from the server. */
    public void apply(List<Value> changes) {
        for (Value v : changes) {
            values[v.id()] = copy(keys[v.id()], v.value());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Object copy(class_2940<T> key, Object value) {
        return key.handler().copy((T) value);
    }

    /** Stand-in for DataTracker.Builder (class_9222): the entity's defaults, one per slot of its class chain. */
    public static class class_9222 {
        private final class_2940<?>[] keys;
        private final Object[] values;

        public class_9222(class_1297 entity) {
            int size = lastId(entity.getClass()) + 1;
            this.keys = new class_2940<?>[size];
            this.values = new Object[size];
        }

        public <T> class_9222 method_56912(class_2940<T> data, T value) {
            keys[data.id()] = data;
            values[data.id()] = value;
            return this;
        }

        public class_2945 build() {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] == null) {
                    throw new IllegalStateException("Tracked data slot " + i + " has no default");
                }
            }
            return new class_2945(keys, values);
        }
    }
}
