package net.minecraft;

/** Stand-in for Minecraft's StructurePiece (class_3443): a part of a generated structure, with its box. */
public abstract class class_3443 {
    protected final class_3341 boundingBox;

    protected class_3443(class_3341 boundingBox) {
        this.boundingBox = boundingBox;
    }

    public class_3341 method_14935() {
        return boundingBox;
    }
}
