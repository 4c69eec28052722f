package net.minecraft;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's Item (class_1792): only what this mod calls, plus the host's use and placement entry points. */
public class class_1792 implements class_1935 {
    /** Block → its item, filled by each BlockItem. */
    public static final Map<class_2248, class_1792> BLOCK_ITEMS = new HashMap<>();

    private final int maxCount;
    @Nullable
    private final class_4174 food;
    @Nullable
    private final class_5321<class_9793> jukeboxSong;

    public class_1792(class_1792.class_1793 settings) {
        this.maxCount = settings.maxCount;
        this.food = settings.food;
        this.jukeboxSong = settings.jukeboxSong;
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    /** Use in the air: food starts eating, anything else passes. */
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (food == null) {
            return class_1271.method_22430(stack);
        }
        user.method_6019(hand);
        return class_1271.method_22428(stack);
    }

    /** Host: use on a block once the block itself passed. */
    public class_1269 useOnBlock(class_1838 context) {
        return class_1269.field_5811;
    }

    /** Host: the use time ran out; food is eaten. */
    public class_1799 finishUsing(class_1799 stack, class_1937 world, class_1309 user) {
        if (food != null) {
            stack.method_7934(1);
        }
        return stack;
    }

    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
    }

    public void method_7888(class_1799 stack, class_1937 world, class_1297 entity, int slot, boolean selected) {
    }

    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 type) {
    }

    public class_1839 method_7853(class_1799 stack) {
        return food != null ? class_1839.field_8950 : class_1839.field_8952;
    }

    public int method_7881(class_1799 stack, class_1309 user) {
        return food != null ? (int) (food.eatSeconds() * 20) : 0;
    }

    public int method_7882() {
        return maxCount;
    }

    /** The stack's ITEM_NAME, else this item's translated name. */
    public class_2561 method_7864(class_1799 stack) {
        class_2561 name = stack.method_57824(class_9334.field_50239);
        return name != null ? name : class_2561.method_43471(method_7876());
    }

    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return "item." + id.method_12836() + "." + id.method_12832();
    }

    @Nullable
    public class_5321<class_9793> getJukeboxSong() {
        return jukeboxSong;
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this));
    }

    /** Stand-in for Item.Settings (class_1793). */
    public static class class_1793 {
        int maxCount = 64;
        class_1814 rarity;
        class_4174 food;
        class_5321<class_9793> jukeboxSong;

        public class_1793 method_7889(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public class_1793 method_7894(class_1814 rarity) {
            this.rarity = rarity;
            return this;
        }

        public class_1793 method_19265(class_4174 food) {
            this.food = food;
            return this;
        }

        public class_1793 method_60745(class_5321<class_9793> songKey) {
            this.jukeboxSong = songKey;
            return this;
        }
    }

    /** Stand-in for Item.TooltipContext (class_9635): what a tooltip may look up. */
    public interface class_9635 {
        class_9635 DEFAULT = new class_9635() {
        };
    }
}
