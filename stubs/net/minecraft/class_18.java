package net.minecraft;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/** Stand-in for Minecraft's PersistentState (class_18): world saved data, written when marked dirty. */
public abstract class class_18 {
    private boolean dirty;

    /** Writes this state into the given compound and returns it. */
    public abstract class_2487 method_75(class_2487 nbt, class_7225.class_7874 registries);

    public void method_80() {
        method_78(true);
    }

    public void method_78(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean method_79() {
        return dirty;
    }

    /** Stand-in for PersistentState.Type (class_8645): how to create a fresh state and read a saved one. */
    public record class_8645<T extends class_18>(Supplier<T> constructor,
                                                 BiFunction<class_2487, class_7225.class_7874, T> deserializer,
                                                 class_4284 type) {
    }
}
