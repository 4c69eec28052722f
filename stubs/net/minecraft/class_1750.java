package net.minecraft;

/** Stand-in for Minecraft's ItemPlacementContext (class_1750): where a block item would place its block. */
public class class_1750 extends class_1838 {
    private final boolean canReplaceExisting;

    public class_1750(class_1838 context) {
        super(context.method_8045(), context.method_8036(), context.getHand(), context.method_8041(),
                context.getHitResult());
        this.canReplaceExisting = method_8045().method_8320(getHitResult().method_17777()).method_26166(this);
    }

    /** The clicked block if it may be replaced, else the block next to the clicked face. */
    @Override
    public class_2338 method_8037() {
        class_2338 clicked = getHitResult().method_17777();
        return canReplaceExisting ? clicked : clicked.method_10093(method_8038());
    }

    public boolean canPlace() {
        return canReplaceExisting || method_8045().method_8320(method_8037()).method_26166(this);
    }
}
