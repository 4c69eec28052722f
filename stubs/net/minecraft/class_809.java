package net.minecraft;

/** Stand-in for Minecraft's ModelTransformation (class_809): the transformation of each display mode. */
public final class class_809 {
    /** A model without display settings. */
    public static final class_809 field_4301 = new class_809();

    private class_809() {
    }

    public class_804 method_3503(class_811 renderMode) {
        return class_804.field_4284;
    }
}
