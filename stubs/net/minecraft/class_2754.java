package net.minecraft;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** Stand-in for Minecraft's EnumProperty (class_2754): a property over the constants of an enum. */
public class class_2754<T extends Enum<T> & class_3542> extends class_2769<T> {
    private final List<T> values;

    protected class_2754(String name, Class<T> type, Predicate<T> filter) {
        super(name);
        this.values = Arrays.stream(type.getEnumConstants()).filter(filter).toList();
    }

    public static <T extends Enum<T> & class_3542> class_2754<T> method_11850(String name, Class<T> type) {
        return new class_2754<>(name, type, v -> true);
    }

    @Override
    public List<T> getValues() {
        return values;
    }

    @Override
    public String name(T value) {
        return value.method_15434();
    }
}
