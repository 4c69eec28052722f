package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;

/** Fills an {@link ItemStackRenderState} with the stack to draw and how to draw it. */
@Environment(EnvType.CLIENT)
public final class ItemModelResolver {
    public static final ItemModelResolver INSTANCE = new ItemModelResolver();

    private ItemModelResolver() {
    }

    /** An empty stack leaves the state clear; the entity is not used. */
    public void updateForTopItem(ItemStackRenderState state, @Nullable class_1799 stack, class_811 displayContext,
                                 @Nullable class_1937 level, @Nullable class_1309 entity, int seed) {
        state.clear();
        if (stack == null || stack.method_7960()) {
            return;
        }
        state.stack = stack;
        state.context = displayContext;
        state.level = level;
        state.seed = seed;
    }
}
