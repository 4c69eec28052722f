package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's KeyBinding (class_304): an action bound to a key, held down or pressed a number of times. */
public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    private final String translationKey;
    private final class_3675.class_306 key;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.key = new class_3675.class_306(type, code);
        ALL.add(this);
    }

    public boolean method_1434() {
        return pressed;
    }

    /** Takes one press, if there is one left. */
    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** Whether the key event is this binding's keyboard key. */
    public boolean method_1417(int keyCode, int scanCode) {
        return key.type() == class_3675.class_307.field_1668 && keyCode != -1 && key.method_1444() == keyCode;
    }

    public String translationKey() {
        return translationKey;
    }

    /** The key or button went down (one more press) or up, for every binding on it. */
    public static void onKey(class_3675.class_306 input, boolean down) {
        for (class_304 binding : ALL) {
            if (binding.key.type() == input.type() && binding.key.method_1444() == input.method_1444()) {
                binding.pressed = down;
                binding.timesPressed += down ? 1 : 0;
            }
        }
    }

    /** Lets go of every binding (a screen opens). */
    public static void unpressAll() {
        ALL.forEach(binding -> binding.pressed = false);
    }

    /** Forgets every binding (a new session makes them again). */
    public static void clearAll() {
        ALL.clear();
    }
}
