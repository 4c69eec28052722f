package net.minecraft;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for Minecraft's InputUtil (class_3675): keys and mouse buttons, and which keys are held down. */
public final class class_3675 {
    public static final class_306 field_16237 = new class_306(class_307.field_1668, -1);
    private static final Set<Integer> DOWN = new HashSet<>();

    private class_3675() {
    }

    /** Whether a code names a keyboard key or a mouse button. */
    public enum class_307 {
        field_1668,
        field_1672
    }

    /** One key or button. */
    public static final class class_306 {
        private final class_307 type;
        private final int code;

        public class_306(class_307 type, int code) {
            this.type = type;
            this.code = code;
        }

        public class_307 type() {
            return type;
        }

        public int method_1444() {
            return code;
        }
    }

    /** Whether the keyboard key (GLFW code) is held down in the window. */
    public static boolean method_15987(long handle, int code) {
        return DOWN.contains(code);
    }

    /** The launcher presses or releases a keyboard key. */
    public static void setDown(int code, boolean down) {
        if (down) {
            DOWN.add(code);
        } else {
            DOWN.remove(code);
        }
    }

    /** Releases every key (a new session). */
    public static void releaseAll() {
        DOWN.clear();
    }
}
