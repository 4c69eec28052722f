package net.minecraft;

/** Stand-in for Minecraft's EntityRenderer (class_897): draws an entity each frame. */
public abstract class class_897<T extends class_1297> {
    protected class_897(class_5617.class_5618 context) {
    }

    /**
     * Abstract here. Minecraft's own render also takes a yaw and by default draws the entity's
     * name tag.
     */
    public abstract void render(T entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light);
}
