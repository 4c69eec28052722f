package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.Map;

/** Stand-in for Minecraft's StairsBlock (class_2510): a half block with a raised step on its facing side. */
public class class_2510 extends class_2248 {
    public static final class_2753 FACING = class_2383.field_11177;
    private static final class_265 BOTTOM = method_9541(0, 0, 0, 16, 8, 16);
    private static final Map<class_2350, class_265> SHAPES = Map.of(
            class_2350.field_11043, class_259.method_1084(BOTTOM, method_9541(0, 8, 0, 16, 16, 8)),
            class_2350.field_11035, class_259.method_1084(BOTTOM, method_9541(0, 8, 8, 16, 16, 16)),
            class_2350.field_11039, class_259.method_1084(BOTTOM, method_9541(0, 8, 0, 8, 16, 16)),
            class_2350.field_11034, class_259.method_1084(BOTTOM, method_9541(8, 8, 0, 16, 16, 16)));

    /**
     * This stub ignores baseBlockState. Minecraft's StairsBlock keeps it and hands some behaviour
     * to that block.
     */
    protected class_2510(class_2680 baseBlockState, class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    protected MapCodec<? extends class_2510> method_53969() {
        return MapCodec.unit(this);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Only FACING is added here. Minecraft's StairsBlock also has half, shape and waterlogged
        // properties.
        builder.method_11667(FACING);
    }

    /** The step is on the far side from the player. */
    @Override
    public class_2680 method_9605(class_1750 ctx) {
        return method_9564().method_11657(FACING, ctx.method_8042());
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return SHAPES.get(state.method_11654(FACING));
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }
}
