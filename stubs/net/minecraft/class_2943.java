package net.minecraft;

import org.joml.Vector3f;

/** Stand-in for Minecraft's TrackedDataHandlerRegistry (class_2943): the tracked value types this mod uses. */
public final class class_2943 {
    public static final class_2941<Integer> field_13327 = new class_2941<>(v -> v);
    public static final class_2941<Long> field_39965 = new class_2941<>(v -> v);
    public static final class_2941<Float> field_13320 = new class_2941<>(v -> v);
    public static final class_2941<Boolean> field_13323 = new class_2941<>(v -> v);
    public static final class_2941<class_2338> field_13324 = new class_2941<>(v -> v);
    public static final class_2941<Vector3f> field_42237 = new class_2941<>(Vector3f::new);
    public static final class_2941<class_1799> field_13322 = new class_2941<>(class_1799::method_7972);

    private class_2943() {
    }
}
