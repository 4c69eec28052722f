package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's BlockEntity (class_2586): data kept at a block position, saved and synced as NBT
 * through {@link #method_11007} / {@link #method_11014}.
 */
public abstract class class_2586 {
    private final class_2591<?> type;
    @Nullable
    protected class_1937 field_11863;
    protected final class_2338 field_11867;
    protected boolean removed;
    private class_2680 cachedState;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.cachedState = state;
    }

    @Nullable
    public class_1937 method_10997() {
        return field_11863;
    }

    /** Host: called when the world takes this block entity in. */
    public void setWorld(class_1937 world) {
        this.field_11863 = world;
    }

    public class_2338 method_11016() {
        return field_11867;
    }

    public class_2591<?> method_11017() {
        return type;
    }

    public class_2680 method_11010() {
        return cachedState;
    }

    public void method_31664(class_2680 state) {
        this.cachedState = state;
    }

    public boolean method_11015() {
        return removed;
    }

    public void method_11012() {
        this.removed = true;
    }

    /** The data changed: comparators next to it are told. */
    public void method_5431() {
        if (field_11863 != null && !cachedState.method_26215()) {
            field_11863.method_8455(field_11867, cachedState.method_26204());
        }
    }

    /** readNbt: loads this block entity's own data. */
    protected void method_11014(class_2487 nbt, class_7225.class_7874 registryLookup) {
    }

    /** writeNbt: saves this block entity's own data. */
    protected void method_11007(class_2487 nbt, class_7225.class_7874 registryLookup) {
    }

    /** Host: loads saved or synced data. */
    public final void read(class_2487 nbt, class_7225.class_7874 registryLookup) {
        method_11014(nbt, registryLookup);
    }

    /** Host: the data to save. */
    public final class_2487 createNbt(class_7225.class_7874 registryLookup) {
        return method_58692(registryLookup);
    }

    public final class_2487 method_58692(class_7225.class_7874 registryLookup) {
        class_2487 nbt = new class_2487();
        method_11007(nbt, registryLookup);
        return nbt;
    }

    /** The packet that syncs this block entity to clients after updateListeners, or null for none. */
    @Nullable
    public class_2596<class_2602> method_38235() {
        return null;
    }

    /** The data a client gets with the chunk (and in the update packet). */
    public class_2487 method_16887(class_7225.class_7874 registryLookup) {
        return new class_2487();
    }
}
