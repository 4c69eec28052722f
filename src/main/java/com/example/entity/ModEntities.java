/*
 * Creates and registers the mod's three entity types (skee ball, hoop ball and seat) under the
 * minigamesarcade namespace. Registration runs in static initializers when the class loads. Each
 * type is built with a 0.25 or 0.2 box, and each registry key's id is passed to the builder.
 */
package com.example.entity;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class ModEntities {
    private ModEntities() {}

    public static final class_5321<class_1299<?>> SKEE_BALL_KEY =
        class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("minigamesarcade", "skee_ball"));
    /**
     * The constructor reference goes to the (type, world) constructor, which leaves the sim null
     * until the first ticks.
     */
    public static final class_1299<SkeeBallEntity> SKEE_BALL = class_2378.method_39197(class_7923.field_41177,
        SKEE_BALL_KEY,
        class_1299.class_1300.<SkeeBallEntity>method_5903(SkeeBallEntity::new, class_1311.field_17715)
            .method_17687(0.25f, 0.25f).method_27299(4).method_27300(20)
            .method_5904().method_5901().method_5905(SKEE_BALL_KEY.method_29177().toString()));

    public static final class_5321<class_1299<?>> HOOP_BALL_KEY =
        class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("minigamesarcade", "hoop_ball"));
    public static final class_1299<HoopBallEntity> HOOP_BALL = class_2378.method_39197(class_7923.field_41177,
        HOOP_BALL_KEY,
        class_1299.class_1300.<HoopBallEntity>method_5903(HoopBallEntity::new, class_1311.field_17715)
            .method_17687(0.25f, 0.25f).method_27299(6).method_27300(20)
            .method_5904().method_5901().method_5905(HOOP_BALL_KEY.method_29177().toString()));

    public static final class_5321<class_1299<?>> SEAT_KEY =
        class_5321.method_29179(class_7924.field_41266, class_2960.method_60655("minigamesarcade", "seat"));
    /**
     * The seat chain omits the method_5904 call that both ball types make, and passes 8 and 100
     * instead of the balls' values.
     */
    public static final class_1299<SeatEntity> SEAT = class_2378.method_39197(class_7923.field_41177,
        SEAT_KEY,
        class_1299.class_1300.<SeatEntity>method_5903(SeatEntity::new, class_1311.field_17715)
            .method_17687(0.2f, 0.2f).method_27299(8).method_27300(100)
            .method_5901().method_5905(SEAT_KEY.method_29177().toString()));

    /**
     * The body is empty; calling it loads the class, which runs the static registrations above.
     */
    public static void register() {}
}
