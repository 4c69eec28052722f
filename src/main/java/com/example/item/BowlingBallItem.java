package com.example.item;

import com.example.arcade.BowlingManager;
import com.example.compat.Interact;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

/**
 * A bowling ball. Hold to charge, release to roll. Same hold/release shape as the
 * basketball. Server-side balls that are not valid for their holder are removed on tick.
 */
public class BowlingBallItem extends class_1792 {
    public BowlingBallItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /**
     * Unlike the basketball, the charge start is reported to the manager when use begins, on the
     * server only.
     */
    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        player.method_6019(hand);
        if (!level.method_8608() && player instanceof class_3222 sp) {
            BowlingManager.beginCharge(sp);
        }
        return Interact.holder(class_1269.field_21466, player.method_5998(hand));
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8951;
    }

    /**
     * Must match the value the release subtracts from, or the charge comes out wrong.
     */
    @Override
    public int method_7881(class_1799 stack, class_1309 entity) {
        return 72_000;
    }

    /**
     * Example: released with 71,950 ticks left gives a charge of 50.
     */
    @Override
    public void method_7840(class_1799 stack, class_1937 level, class_1309 entity, int timeLeft) {
        if (!level.method_8608() && entity instanceof class_3222 player
                && BowlingManager.throwBall(player, this.method_7881(stack, entity) - timeLeft)) {
            // Shrinks only when the manager reports a throw; a refused throw keeps the ball.
            stack.method_7934(1); // a ball was thrown: use it up
        }
    }

    /**
     * Server-only tick check; a stack the manager rejects is emptied rather than shrunk by one.
     */
    @Override
    public void method_7888(class_1799 stack, class_1937 level, class_1297 entity, int slotId, boolean selected) {
        if (level.method_8608()) return;
        if (entity instanceof class_3222 player && !BowlingManager.validBall(player, stack)) {
            // Not a valid ball for this player: remove it.
            stack.method_7939(0);
        }
    }
}
