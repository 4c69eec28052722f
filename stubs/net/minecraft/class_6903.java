package net.minecraft;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Stand-in for Minecraft's RegistryOps (class_6903): another format's ops that also carry the registries. */
public class class_6903<T> implements DynamicOps<T> {
    /**
     * Only the methods overridden below reach the delegate; other DynamicOps defaults, such as
     * createByte or compressMaps, run here, unlike Minecraft's forwarding ops, which pass them all
     * on.
     */
    private final DynamicOps<T> delegate;
    private final class_7225.class_7874 lookup;

    public class_6903(DynamicOps<T> delegate, class_7225.class_7874 lookup) {
        this.delegate = delegate;
        this.lookup = lookup;
    }

    public static <T> class_6903<T> of(DynamicOps<T> delegate, class_7225.class_7874 lookup) {
        return new class_6903<>(delegate, lookup);
    }

    /** The lookup of one registry, for codecs that resolve entries. */
    public <E> Optional<class_7225<E>> getEntryLookup(class_5321<? extends class_2378<? extends E>> registryRef) {
        return lookup.method_46759(registryRef);
    }

    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    public T createString(String value) {
        return delegate.createString(value);
    }

    public T createList(Stream<T> values) {
        return delegate.createList(values);
    }

    @Override
    public T createIntList(IntStream values) {
        return delegate.createIntList(values);
    }

    public T createMap(Map<String, T> values) {
        return delegate.createMap(values);
    }

    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    public DataResult<Stream<T>> getStream(T input) {
        return delegate.getStream(input);
    }

    public DataResult<Map<String, T>> getMap(T input) {
        return delegate.getMap(input);
    }
}
