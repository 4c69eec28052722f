package net.minecraft;

/** Stand-in for Minecraft's FlyingItemEntityRenderer (class_953): a thrown entity drawn as its item. */
public class class_953<T extends class_3857> extends class_897<T> {
    private final class_918 itemRenderer;
    private final float scale;
    private final boolean lit;

    public class_953(class_5617.class_5618 context, float scale, boolean lit) {
        super(context);
        this.itemRenderer = context.itemRenderer();
        this.scale = scale;
        this.lit = lit;
    }

    public class_953(class_5617.class_5618 context) {
        this(context, 1.0F, false);
    }

    @Override
    public void render(T entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        matrices.method_22903();
        matrices.method_22905(scale, scale, scale);
        // Minecraft also turns the item to face the camera at this point; this stub leaves it
        // unrotated.
        int shown = lit ? class_765.method_23687(15, 15) : light;
        itemRenderer.method_23178(entity.method_7495(), class_811.field_4318, shown, class_4608.field_21444, matrices,
                vertexConsumers, entity.method_37908(), entity.method_5628());
        matrices.method_22909();
    }
}
