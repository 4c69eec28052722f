/*
 * Registers one integer-valued component, TICKET_AMOUNT, under minigamesarcade:ticket_amount when
 * the class initializes.
 */
package com.example;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5699;
import net.minecraft.class_7923;
import net.minecraft.class_9135;
import net.minecraft.class_9331;

/** Custom data components carrying per-stack ticket amounts. */
public final class ModComponents {
    private ModComponents() {}

    /**
     * Registered in class_7923.field_49658, with class_5699.field_33442 and class_9135.field_48550
     * passed to the builder.
     */
    public static final class_9331<Integer> TICKET_AMOUNT = class_2378.method_10230(
            class_7923.field_49658,
            class_2960.method_60655("minigamesarcade", "ticket_amount"),
            class_9331.<Integer>method_57873().method_57881(class_5699.field_33442).method_57882(class_9135.field_48550).method_57880()
    );

    /**
     * Calling it makes the class initialize, which performs the registration above.
     */
    public static void register() {
    }
}
