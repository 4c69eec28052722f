package com.mojang.serialization;

/** Stand-in for DataFixerUpper's Dynamic: a value together with the ops that read it. */
public final class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value;
    }

    public DynamicOps<T> getOps() {
        return ops;
    }

    public T getValue() {
        return value;
    }

    /** The same data rebuilt in another format. */
    public <U> Dynamic<U> convert(DynamicOps<U> out) {
        return new Dynamic<>(out, ops.convertTo(out, value));
    }
}
