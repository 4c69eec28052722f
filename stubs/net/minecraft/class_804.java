package net.minecraft;

/** Stand-in for Minecraft's Transformation (class_804): how a model is placed for one display mode. */
public final class class_804 {
    /** Leaves the model as it is: the only transformation, as no model files are loaded. */
    public static final class_804 field_4284 = new class_804();

    private class_804() {
    }

    public void method_23075(boolean leftHanded, class_4587 matrices) {
    }
}
