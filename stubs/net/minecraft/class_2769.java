package net.minecraft;

import java.util.List;
import java.util.Optional;

/** Stand-in for Minecraft's Property (class_2769): a named block-state property and its allowed values. */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;

    protected class_2769(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** All allowed values, in state-table order. */
    public abstract List<T> getValues();

    /** The saved name of a value. */
    public abstract String name(T value);

    public Optional<T> parse(String value) {
        return getValues().stream().filter(v -> name(v).equals(value)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
