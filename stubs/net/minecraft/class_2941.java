package net.minecraft;

import java.util.function.UnaryOperator;

/** Stand-in for Minecraft's TrackedDataHandler (class_2941): how a tracked value is copied when it is synced. */
public final class class_2941<T> {
    private final UnaryOperator<T> copier;

    public class_2941(UnaryOperator<T> copier) {
        this.copier = copier;
    }

    public T copy(T value) {
        return copier.apply(value);
    }

    /** Creates a tracked-data key of this type. */
    public class_2940<T> create(int id) {
        return new class_2940<>(id, this);
    }
}
