package net.minecraft;

/** Stand-in for Minecraft's PoolStructurePiece (class_3790): a piece placed from a template-pool element. */
public class class_3790 extends class_3443 {
    private final class_3784 poolElement;
    private final class_2338 pos;

    public class_3790(class_3784 poolElement, class_2338 pos, class_3341 boundingBox) {
        super(boundingBox);
        this.poolElement = poolElement;
        this.pos = pos;
    }

    public class_3784 method_16644() {
        return poolElement;
    }

    public class_2338 method_16648() {
        return pos;
    }
}
