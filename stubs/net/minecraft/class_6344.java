package net.minecraft;

/** Stand-in for Minecraft's EmptyEntityRenderer (class_6344): an entity that is not drawn. */
public class class_6344<T extends class_1297> extends class_897<T> {
    public class_6344(class_5617.class_5618 context) {
        super(context);
    }

    @Override
    public void render(T entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
    }
}
