/*
 * Offers only AFTER, while Fabric API also has BEFORE, which can cancel a break, and CANCELED.
 */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Fabric API's PlayerBlockBreakEvents: after a player has broken a block. */
public final class PlayerBlockBreakEvents {
    public static final Event<After> AFTER =
            new Event<>(e -> (world, player, pos, state, be) -> e.listeners().forEach(l -> l.afterBlockBreak(world, player, pos, state, be)));

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(class_1937 world, class_1657 player, class_2338 pos, class_2680 state, @Nullable class_2586 blockEntity);
    }
}
