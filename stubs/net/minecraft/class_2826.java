package net.minecraft;

import java.util.function.Predicate;

/** Stand-in for Minecraft's ChunkSection (class_2826): a 16×16×16 cube of block states (null = air). */
public class class_2826 {
    final class_2680[] states = new class_2680[4096];
    int nonAir;

    public class_2680 method_12254(int x, int y, int z) {
        class_2680 state = states[(y << 8) | (z << 4) | x];
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    /** Sets a state (coordinates inside the section) and gives the old one. */
    public class_2680 set(int x, int y, int z, class_2680 state) {
        int i = (y << 8) | (z << 4) | x;
        class_2680 old = method_12254(x, y, z);
        states[i] = state.method_26215() ? null : state;
        nonAir += (states[i] != null ? 1 : 0) - (old.method_26215() ? 0 : 1);
        return old;
    }

    public boolean method_38292() {
        return nonAir == 0;
    }

    public boolean method_19523(Predicate<class_2680> predicate) {
        if (nonAir < states.length && predicate.test(class_2246.field_10124.method_9564())) {
            return true;
        }
        for (class_2680 state : states) {
            if (state != null && predicate.test(state)) {
                return true;
            }
        }
        return false;
    }
}
