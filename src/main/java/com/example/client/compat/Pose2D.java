package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * Thin handle over {@code class_4587} with 2D push/pop, translate, scale and
 * rotate. {@code raw()} exposes the underlying stack.
 */
@Environment(EnvType.CLIENT)
public final class Pose2D {
    private class_4587 stack;

    Pose2D(class_4587 stack) {
        this.stack = stack;
    }

    /** Rebind to another pose stack. */
    void bind(class_4587 stack) {
        // After rebinding, every later call on this handle goes to the new stack.
        this.stack = stack;
    }

    /** Underlying vanilla pose stack. */
    public class_4587 raw() {
        return stack;
    }

    /**
     * Callers must balance push and pop. This handle does not track depth.
     */
    public Pose2D pushMatrix() {
        stack.method_22903();
        return this;
    }

    public Pose2D popMatrix() {
        stack.method_22909();
        return this;
    }

    public Pose2D translate(float x, float y) {
        // Translate and scale never change z, so depth stays as the caller left it.
        stack.method_46416(x, y, 0F);
        return this;
    }

    public Pose2D scale(float x, float y) {
        stack.method_22905(x, y, 1F);
        return this;
    }

    public Pose2D scale(float s) {
        stack.method_22905(s, s, 1F);
        return this;
    }

    /** Rotate about Z by {@code radians}. */
    public Pose2D rotate(float radians) {
        stack.method_22907(class_7833.field_40718.rotation(radians));
        return this;
    }
}
