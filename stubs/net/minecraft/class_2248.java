package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's Block (class_2248): states, placement hooks and drops, only what this mod calls. */
public class class_2248 extends class_4970 implements class_1935 {
    public static final MapCodec<class_2248> CODEC = method_54094(class_2248::new);
    /** Every state of every block, in creation order: a state's raw id is its index. */
    private static final List<class_2680> STATE_IDS = new ArrayList<>();

    protected final class_2689<class_2248, class_2680> field_10647;
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        method_9515(builder);
        this.field_10647 = builder.build(class_2680::new);
        STATE_IDS.addAll(field_10647.getStates());
        this.defaultState = field_10647.method_11664();
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
    }

    public final class_2680 method_9564() {
        return defaultState;
    }

    protected final void method_9590(class_2680 state) {
        this.defaultState = state;
    }

    /** The state to place for this context, or null to refuse. */
    @Nullable
    public class_2680 method_9605(class_1750 ctx) {
        return method_9564();
    }

    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, @Nullable class_1309 placer,
                            class_1799 itemStack) {
    }

    /** A player starts breaking the block: break particles and sound (world event 2001). */
    public class_2680 method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {
        world.method_8444(player, 2001, pos, method_9507(state));
        return state;
    }

    public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {
    }

    @Override
    public class_1792 method_8389() {
        return class_1792.BLOCK_ITEMS.getOrDefault(this, class_1802.AIR);
    }

    public String getTranslationKey() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "block." + id.method_12836() + "." + id.method_12832();
    }

    /** A shape from pixel coordinates (0..16). */
    public static class_265 method_9541(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return class_259.cuboid(minX / 16, minY / 16, minZ / 16, maxX / 16, maxY / 16, maxZ / 16);
    }

    public static int method_9507(@Nullable class_2680 state) {
        return state == null ? 0 : Math.max(0, STATE_IDS.indexOf(state));
    }

    public static class_2680 getStateFromRawId(int id) {
        return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : class_2246.field_10124.method_9564();
    }

    /** Drops a stack as an item entity near the centre of pos (server only). */
    public static void method_9577(class_1937 world, class_2338 pos, class_1799 stack) {
        class_5819 r = world.method_8409();
        spawn(world, pos.method_10263() + 0.25 + r.method_43058() * 0.5, pos.method_10264() + 0.25 + r.method_43058() * 0.5,
                pos.method_10260() + 0.25 + r.method_43058() * 0.5, stack, class_243.field_1353);
    }

    /** Drops a stack out of the given face of pos, moving away from it (server only). */
    public static void method_36992(class_1937 world, class_2338 pos, class_2350 direction, class_1799 stack) {
        spawn(world, pos.method_10263() + 0.5 + direction.method_10148() * 0.5,
                pos.method_10264() + 0.5 + direction.getOffsetY() * 0.5,
                pos.method_10260() + 0.5 + direction.method_10165() * 0.5, stack,
                new class_243(direction.method_10148() * 0.1, direction.getOffsetY() * 0.1, direction.method_10165() * 0.1));
    }

    private static void spawn(class_1937 world, double x, double y, double z, class_1799 stack, class_243 velocity) {
        if (world.method_8608() || stack.method_7960()) {
            return;
        }
        class_1542 item = new class_1542(world, x, y, z, stack);
        item.method_6982(10);
        item.method_18799(velocity);
        world.method_8649(item);
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
