package net.minecraft;

/** Stand-in for Minecraft's SystemToast (class_370): a titled message in the corner of the screen. */
public final class class_370 {
    /** The kind of toast: a new one of the same kind replaces the one shown. */
    public static final class class_9037 {
    }

    private class_370() {
    }

    public static void method_27024(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        // Ignores the type, unlike the game, which updates an already shown toast of that type.
        manager.show(title, description);
    }
}
