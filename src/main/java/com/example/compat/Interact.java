package com.example.compat;

import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1799;
import net.minecraft.class_9062;

/** Maps the newer single interaction result onto 1.21.1's item-on-block and item-use results. */
public final class Interact {
    /** Not handled with this item: fall through to the block's empty-hand use. */
    public static final class_9062 TRY_WITH_EMPTY_HAND = class_9062.field_47731;

    private Interact() {
    }

    public static class_9062 item(class_9062 result) {
        return result;
    }

    /** PASS skips the block's own use, so the held item's use (e.g. charging a ball) runs instead. */
    public static class_9062 item(class_1269 result) {
        return switch (result) {
            case field_5812 -> class_9062.field_47728;
            case field_21466 -> class_9062.field_47729;
            case field_21467 -> class_9062.field_47730;
            case field_5811 -> class_9062.field_47732;
            default -> class_9062.field_47733;
        };
    }

    /** The item-use result holding the stack; CONSUME keeps a charge item in use. */
    public static class_1271<class_1799> holder(class_1269 result, class_1799 stack) {
        return switch (result) {
            case field_5812 -> class_1271.method_22427(stack);
            case field_21466, field_21467 -> class_1271.method_22428(stack);
            case field_5811 -> class_1271.method_22430(stack);
            default -> class_1271.method_22431(stack);
        };
    }
}
