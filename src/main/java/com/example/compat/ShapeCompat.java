package com.example.compat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_259;
import net.minecraft.class_265;

/** Turns a north-facing shape into the shapes for the four horizontal facings. */
public final class ShapeCompat {
    private ShapeCompat() {
    }

    /** Each box turned clockwise (seen from above) about the block centre by the angle from north to the facing. */
    public static Map<class_2350, class_265> rotateHorizontal(class_265 north) {
        Map<class_2350, class_265> shapes = new EnumMap<>(class_2350.class);
        shapes.put(class_2350.field_11043, north);
        for (class_2350 facing : new class_2350[]{class_2350.field_11034, class_2350.field_11035, class_2350.field_11039}) {
            class_265[] rotated = {null};
            north.method_1089((x1, y1, z1, x2, y2, z2) -> {
                class_265 box = switch (facing) {
                    case field_11034 -> cuboid(1 - z2, y1, x1, 1 - z1, y2, x2);
                    case field_11035 -> cuboid(1 - x2, y1, 1 - z2, 1 - x1, y2, 1 - z1);
                    default -> cuboid(z1, y1, 1 - x2, z2, y2, 1 - x1);
                };
                rotated[0] = rotated[0] == null ? box : class_259.method_1084(rotated[0], box);
            });
            shapes.put(facing, rotated[0] == null ? north : rotated[0]);
        }
        return shapes;
    }

    private static class_265 cuboid(double x1, double y1, double z1, double x2, double y2, double z2) {
        return class_2248.method_9541(x1 * 16, y1 * 16, z1 * 16, x2 * 16, y2 * 16, z2 * 16);
    }
}
