package net.minecraft;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/**
 * Stand-in for Minecraft's AbstractBlock (class_4970): the block callbacks this mod overrides, with their
 * default behaviour. The world calls them directly (same package).
 */
public abstract class class_4970 {
    protected final class_2251 settings;

    public class_4970(class_2251 settings) {
        this.settings = settings;
    }

    protected abstract MapCodec<? extends class_2248> method_53969();

    /** A codec that rebuilds the block from default settings (blocks are never decoded by the host). */
    public static <B extends class_2248> MapCodec<B> method_54094(Function<class_2251, B> blockFromSettings) {
        return MapCodec.unit(() -> blockFromSettings.apply(class_2251.method_9637()));
    }

    public abstract class_1792 method_8389();

    /** Use with an item in hand; the default lets the empty-hand use ({@link #method_55766}) run. */
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 world, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hit) {
        return class_9062.field_47731;
    }

    protected class_1269 method_55766(class_2680 state, class_1937 world, class_2338 pos, class_1657 player,
                                      class_3965 hit) {
        return class_1269.field_5811;
    }

    protected class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.fullCube();
    }

    protected class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return settings.collidable ? method_9530(state, world, pos, context) : class_259.empty();
    }

    /** The state at pos is being replaced by newState: a block entity goes with its block. */
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (this instanceof class_2343 && !newState.method_27852(state.method_26204())) {
            world.method_8544(pos);
        }
    }

    /** onBlockAdded: the state was just placed at pos. */
    protected void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
    }

    /** The neighbour in direction changed to neighborState: the state to keep here (air to break). */
    protected class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState,
                                     class_1936 world, class_2338 pos, class_2338 neighborPos) {
        return state;
    }

    /** neighborUpdate: a neighbour changed (redstone and the like). */
    protected void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 sourceBlock,
                               class_2338 sourcePos, boolean notify) {
    }

    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        return true;
    }

    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state;
    }

    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state;
    }

    /** hasComparatorOutput. */
    protected boolean method_9498(class_2680 state) {
        return false;
    }

    /** getComparatorOutput. */
    protected int method_9572(class_2680 state, class_1937 world, class_2338 pos) {
        return 0;
    }

    /** Stand-in for AbstractBlock.Settings (class_2251): the builder calls this mod makes. */
    public static class class_2251 {
        class_3620 mapColor = class_3620.field_16008;
        float hardness;
        float resistance;
        class_2498 soundGroup = class_2498.field_11544;
        boolean opaque = true;
        boolean collidable = true;
        boolean burnable;
        boolean air;
        boolean replaceable;
        ToIntFunction<class_2680> luminance = state -> 0;
        class_3619 pistonBehavior;

        public static class_2251 method_9637() {
            return new class_2251();
        }

        public class_2251 method_31710(class_3620 color) {
            this.mapColor = color;
            return this;
        }

        public class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = resistance;
            return this;
        }

        public class_2251 method_9632(float strength) {
            return method_9629(strength, strength);
        }

        public class_2251 method_9626(class_2498 soundGroup) {
            this.soundGroup = soundGroup;
            return this;
        }

        public class_2251 method_22488() {
            this.opaque = false;
            return this;
        }

        public class_2251 method_9634() {
            this.collidable = false;
            this.opaque = false;
            return this;
        }

        public class_2251 method_9631(ToIntFunction<class_2680> luminance) {
            this.luminance = luminance;
            return this;
        }

        public class_2251 method_50012(class_3619 pistonBehavior) {
            this.pistonBehavior = pistonBehavior;
            return this;
        }

        public class_2251 method_50013() {
            this.burnable = true;
            return this;
        }

        /** Host: air is empty, walk-through and replaced by any placement. */
        class_2251 air() {
            this.air = true;
            this.replaceable = true;
            return method_9634();
        }
    }

    /** Stand-in for AbstractBlock.AbstractBlockState (class_4971). */
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
            super(block, entries);
        }

        public class_2248 method_26204() {
            return owner;
        }

        public boolean method_27852(class_2248 block) {
            return owner == block;
        }

        public boolean method_26215() {
            return owner.settings.air;
        }

        /** Whether placing here may replace this state: replaceable blocks, unless placing more of the same. */
        public boolean method_26166(class_1750 context) {
            class_1799 stack = context.method_8041();
            return owner.settings.replaceable && (stack.method_7960() || !stack.method_31574(owner.method_8389()));
        }

        public boolean method_26184(class_4538 world, class_2338 pos) {
            return owner.method_9558((class_2680) this, world, pos);
        }

        public class_2680 method_26186(class_2470 rotation) {
            return owner.method_9598((class_2680) this, rotation);
        }

        /** Whether one box of the collision shape covers the whole face on that side. */
        public boolean method_26206(class_1922 world, class_2338 pos, class_2350 direction) {
            int axis = direction.method_10166().ordinal();
            boolean positive = direction.method_10148() + direction.getOffsetY() + direction.method_10165() > 0;
            for (class_238 b : owner.method_9549((class_2680) this, world, pos, class_3726.ABSENT).getBoundingBoxes()) {
                double[] min = {b.field_1323, b.field_1322, b.field_1321};
                double[] max = {b.field_1320, b.field_1325, b.field_1324};
                boolean full = positive ? max[axis] >= 1 : min[axis] <= 0;
                for (int a = 0; a < 3; a++) {
                    full &= a == axis || min[a] <= 0 && max[a] >= 1;
                }
                if (full) {
                    return true;
                }
            }
            return false;
        }

        public boolean hasBlockEntity() {
            return owner instanceof class_2343;
        }

        public class_2498 getSoundGroup() {
            return owner.settings.soundGroup;
        }
    }
}
