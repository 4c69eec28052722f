package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/** Stand-in for Minecraft's Registry (class_2378): maps ids to values and back, in registration order; can be frozen. */
public class class_2378<T> implements class_7225<T>, Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
    private boolean frozen;

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T entry) {
        return method_39197(registry, class_5321.method_29179(registry.key, id), entry);
    }

    @SuppressWarnings("unchecked")
    public static <V, T extends V> T method_39197(class_2378<? super T> registry, class_5321<V> key, T entry) {
        ((class_2378<T>) registry).add((class_5321<T>) key, entry);
        return entry;
    }

    public static <T> class_6880.class_6883<T> registerReference(class_2378<T> registry, class_2960 id, T entry) {
        return registry.add(class_5321.method_29179(registry.key, id), entry);
    }

    /** Adds an entry; a taken id, a value registered twice or a frozen registry is an error. */
    public class_6880.class_6883<T> add(class_5321<T> entryKey, T value) {
        if (frozen) {
            throw new IllegalStateException("Registry is already frozen (trying to add key " + entryKey + ")");
        }
        if (byId.containsKey(entryKey.method_29177()) || byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.method_29177());
        }
        class_6880.class_6883<T> ref = new class_6880.class_6883<>(entryKey, value);
        byId.put(entryKey.method_29177(), ref);
        byValue.put(value, ref);
        return ref;
    }

    public void freeze() {
        frozen = true;
    }

    public class_5321<? extends class_2378<T>> getKey() {
        return key;
    }

    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> ref = byValue.get(value);
        return ref == null ? null : ref.registryKey().method_29177();
    }

    public T method_10223(class_2960 id) {
        class_6880.class_6883<T> ref = byId.get(id);
        return ref == null ? null : ref.comp_349();
    }

    public Optional<T> method_17966(class_2960 id) {
        return Optional.ofNullable(byId.get(id)).map(class_6880.class_6883::comp_349);
    }

    public T get(class_5321<T> entryKey) {
        return method_10223(entryKey.method_29177());
    }

    public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> entryKey) {
        return Optional.ofNullable(byId.get(entryKey.method_29177()));
    }

    /** The registered entry of a value, or null when it is not registered. */
    public class_6880.class_6883<T> getEntry(T value) {
        // Gives null for a value that was never registered, unlike the game's registry, which
        // wraps such a value in a direct entry instead of returning null.
        return byValue.get(value);
    }

    public Optional<class_5321<T>> getKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(class_6880.class_6883::registryKey);
    }

    public int size() {
        return byId.size();
    }

    public Stream<T> stream() {
        return byId.values().stream().map(class_6880.class_6883::comp_349);
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    /** Values by their id. */
    public Codec<T> getCodec() {
        return class_2960.CODEC.comapFlatMap(id -> method_17966(id).map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key.method_29177() + ": " + id)),
                this::method_10221);
    }

    @Override
    public String toString() {
        return "Registry[" + key.method_29177() + "]";
    }
}
