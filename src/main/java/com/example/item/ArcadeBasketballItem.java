package com.example.item;

import com.example.arcade.HoopManager;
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
 * The basketball. Hold to charge, release to throw (like a bow); the throw itself is
 * handled by {@link HoopManager}.
 */
public class ArcadeBasketballItem extends class_1792 {
    /**
     * Properties pass straight to the base item; the basketball keeps no state of its own.
     */
    public ArcadeBasketballItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /**
     * Starts using the item so the charge runs until release; the held stack is returned
     * unchanged.
     */
    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        player.method_6019(hand);
        return Interact.holder(class_1269.field_21466, player.method_5998(hand));
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8951;
    }

    /**
     * The use length sets the longest possible charge; releasing measures the charge against this
     * value.
     */
    @Override
    public int method_7881(class_1799 stack, class_1309 entity) {
        return 72000;
    }

    @Override
    public void method_7840(class_1799 stack, class_1937 level, class_1309 entity, int timeLeft) {
        if (!level.method_8608() && entity instanceof class_3222 player) {
            // Charge time is the full use duration minus what was left when released.
            HoopManager.throwBall(player, this.method_7881(stack, entity) - timeLeft);
        }
    }

    /**
     * Runs every tick while the ball is in an inventory, but only on the server and only for
     * server players.
     */
    @Override
    public void method_7888(class_1799 stack, class_1937 level, class_1297 entity, int slotId, boolean selected) {
        if (level.method_8608()) return;
        if (entity instanceof class_3222 player && !HoopManager.validBall(player, stack)) {
            stack.method_7939(0); // not a valid ball for this player: remove it
        }
    }
}
