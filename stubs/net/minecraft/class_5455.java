package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Stand-in for Minecraft's DynamicRegistryManager (class_5455): the data-driven registries of a world, over the static ones. */
public class class_5455 implements class_7225.class_7874 {
    private final Map<class_5321<?>, class_2378<?>> dynamic = new LinkedHashMap<>();

    /** A manager holding the given data-driven registries; any other key is looked up in the static ones. */
    public class_5455(List<class_2378<?>> dynamicRegistries) {
        dynamicRegistries.forEach(r -> dynamic.put(r.getKey(), r));
    }

    @SuppressWarnings("unchecked")
    public <E> Optional<class_2378<E>> getOptional(class_5321<? extends class_2378<? extends E>> key) {
        class_2378<?> registry = dynamic.get(key);
        return Optional.ofNullable(registry != null ? (class_2378<E>) registry : class_7923.get(key));
    }

    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> key) {
        return this.<E>getOptional(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    public <T> Optional<class_7225<T>> method_46759(class_5321<? extends class_2378<? extends T>> registryRef) {
        return this.<T>getOptional(registryRef).map(r -> r);
    }
}
