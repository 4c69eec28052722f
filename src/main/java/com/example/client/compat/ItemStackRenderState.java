package com.example.client.compat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1087;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_777;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Render state for a single item stack, drawn through {@link #submit}.
 */
@Environment(EnvType.CLIENT)
public final class ItemStackRenderState {
    /**
     * Package-private state. clear() resets stack and level but keeps context and seed.
     */
    class_1799 stack = class_1799.field_8037;
    class_811 context = class_811.field_4319;
    @Nullable
    class_1937 level;
    int seed;

    public void clear() {
        stack = class_1799.field_8037;
        level = null;
    }

    public boolean isEmpty() {
        return stack.method_7960();
    }

    /** Model bounding boxes, cached per baked model and render context. */
    private static final Map<Object, class_238> BOUNDS =
            new HashMap<>();

    /**
     * Bounding box of the item's baked geometry under the render context's
     * transform, measured from the baked quads.
     */
    public class_238 getModelBoundingBox() {
        class_310 mc = class_310.method_1551();
        class_1087 model = mc.method_1480().method_4019(stack, level, null, seed);
        // Cached per baked model and render context; the cache is cleared once it grows past 512 entries.
        Object key = List.of(model, context);
        class_238 cached = BOUNDS.get(key);
        if (cached == null) {
            // The whole cache is dropped rather than evicted. The entry computed next starts a
            // new, nearly empty map.
            if (BOUNDS.size() > 512) BOUNDS.clear();
            cached = bounds(model, context);
            BOUNDS.put(key, cached);
        }
        return cached;
    }

    private static class_238 bounds(class_1087 model, class_811 context) {
        // Apply the display transform for the context, centered on the model cell.
        class_4587 poseStack = new class_4587();
        model.method_4709().method_3503(context).method_23075(false, poseStack);
        // Moves the 0..1 model cell onto the origin before the display transform applies, matching
        // how the item is drawn centered.
        poseStack.method_46416(-0.5F, -0.5F, -0.5F);
        Matrix4f m = poseStack.method_23760().method_23761();
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // A fixed seed picks the same quads for randomized models every time, keeping the cached
        // box stable.
        class_5819 random = class_5819.method_43049(42L);
        boolean any = false;
        // Walk the quads of every face plus the unculled ones (d == 6); the first three ints of each vertex are its position.
        Vector3f v = new Vector3f();
        for (int d = 0; d <= 6; d++) {
            class_2350 dir = d < 6 ? class_2350.method_10143(d) : null;
            for (class_777 q : model.method_4707(null, dir, random)) {
                int[] data = q.method_3357();
                // Each quad holds four vertices and the stride is derived from the array length.
                // For example, 32 ints gives a stride of 8.
                int stride = data.length / 4;
                for (int i = 0; i < 4; i++) {
                    v.set(Float.intBitsToFloat(data[i * stride]),
                            Float.intBitsToFloat(data[i * stride + 1]),
                            Float.intBitsToFloat(data[i * stride + 2]));
                    m.transformPosition(v);
                    min[0] = Math.min(min[0], v.x);
                    min[1] = Math.min(min[1], v.y);
                    min[2] = Math.min(min[2], v.z);
                    max[0] = Math.max(max[0], v.x);
                    max[1] = Math.max(max[1], v.y);
                    max[2] = Math.max(max[2], v.z);
                    any = true;
                }
            }
        }
        if (!any) {
            // Empty model: fall back to the transformed unit cell.
            v.set(0F, 0F, 0F);
            m.transformPosition(v);
            Vector3f w = m.transformPosition(new Vector3f(1F, 1F, 1F));
            return new class_238(v.x, v.y, v.z, w.x, w.y, w.z);
        }
        return new class_238(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    public void submit(class_4587 pose, SubmitNodeCollector collector, int light, int overlay, int color) {
        // Empty stacks draw nothing.
        if (!stack.method_7960()) {
            class_310.method_1551().method_1480().method_23178(stack, context, light, overlay, pose, collector.buffers(), level, seed);
        }
    }
}
