package net.minecraft;

/** Stand-in for Minecraft's BakedQuad (class_777): one face of a model, as packed vertex data. */
public final class class_777 {
    private final int[] vertexData;

    public class_777(int[] vertexData) {
        this.vertexData = vertexData;
    }

    public int[] method_3357() {
        return vertexData;
    }
}
