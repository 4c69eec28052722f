package net.minecraft;

/** Stand-in for Minecraft's BlockEntityRenderer (class_827): draws a block entity each frame. */
public interface class_827<T extends class_2586> {
    void method_3569(T entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light, int overlay);

    default boolean method_3563(T blockEntity) {
        return false;
    }

    /** How far from the camera (blocks) the block entity is still drawn. */
    default int method_33893() {
        return 64;
    }
}
