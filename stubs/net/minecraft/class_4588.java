package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's VertexConsumer (class_4588): takes vertices; the stand-in's buffers discard them. */
public interface class_4588 {
    /** The sink every stand-in buffer hands out: nothing is drawn. */
    class_4588 DISCARD = new class_4588() {
    };

    /**
     * Drops the vertex; Minecraft's writes it transformed.
     */
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    default class_4588 method_56824(class_4587.class_4665 entry, float x, float y, float z) {
        return method_22918(entry.method_23761(), x, y, z);
    }

    default class_4588 method_39415(int argb) {
        return this;
    }

    default class_4588 method_22913(float u, float v) {
        return this;
    }

    default class_4588 method_60803(int light) {
        return this;
    }
}
