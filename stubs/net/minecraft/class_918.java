package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's ItemRenderer (class_918): no model files are loaded, so every item has the empty model. */
public class class_918 {
    private static final class_1087 EMPTY = new class_1087() {
        @Override
        public List<class_777> method_4707(class_2680 state, class_2350 face, class_5819 random) {
            return List.of();
        }

        @Override
        public class_809 method_4709() {
            return class_809.field_4301;
        }
    };

    public class_1087 method_4019(class_1799 stack, class_1937 world, class_1309 entity, int seed) {
        return EMPTY;
    }

    /** Draws the item's model into the buffers, which discard it: an empty model gives nothing to draw. */
    public void method_23178(class_1799 stack, class_811 transformationType, int light, int overlay,
                             class_4587 matrices, class_4597 vertexConsumers, class_1937 world, int seed) {
    }
}
