package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's VoxelShapes (class_259): building and joining shapes. */
public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 FULL = cuboid(0, 0, 0, 1, 1, 1);

    private class_259() {
    }

    public static class_265 empty() {
        return EMPTY;
    }

    public static class_265 fullCube() {
        return FULL;
    }

    /** One box, in block units (0..1 for a full block). */
    public static class_265 cuboid(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new class_265(List.of(new class_238(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static class_265 method_1084(class_265 first, class_265 second) {
        return method_17786(first, second);
    }

    public static class_265 method_17786(class_265 first, class_265... others) {
        List<class_238> boxes = new ArrayList<>(first.getBoundingBoxes());
        for (class_265 s : others) {
            boxes.addAll(s.getBoundingBoxes());
        }
        return new class_265(boxes);
    }

    /** Stand-in for VoxelShapes.BoxConsumer (class_260): receives a box's min and max corners. */
    @FunctionalInterface
    public interface class_260 {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
