package com.example.arcade;

import com.example.network.ArcadeNetworking;
import com.example.network.SessionNetworking;

import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Aggregates the in-world per-user game sessions so any flow that should end
 * a play session can quit every game state in one call.
 */
public final class ArcadeSessions {
    private ArcadeSessions() {}

    /**
     * Quits every active in-world session owned by {@code player}.
     * @param reason 2 = silent (no quit message)
     * @return true if any session was active.
     */
    public static boolean quit(class_3222 player, int reason) {
        boolean any = false;
        // Each manager's quit(player) is called regardless, so every session
        // ends and the results accumulate into `any`.
        any |= BowlingManager.quit(player);
        any |= HoopManager.quit(player);
        any |= SkeeBallManager.quit(player);
        any |= WhackManager.quit(player);
        any |= AirHockeyManager.quit(player);
        any |= DanceManager.quit(player);
        any |= RaceManager.quit(player);
        // The quit message is skipped only for REASON_FAILSAFE or when no session was active.
        if (any && reason != SessionNetworking.REASON_FAILSAFE) {
            player.method_7353(class_2561.method_43471("minigamesarcade.session.quit")
                    .method_27692(class_124.field_1054), true);
        }
        return any;
    }

    /**
     * Gives {@code tokens} play items back to the player and tells them so.
     * Does nothing for a non-positive amount.
     */
    static void refund(class_3222 player, int tokens) {
        // Zero or negative amounts give no items and send no message.
        if (tokens <= 0) {
            return;
        }
        // The items are given before the message, which reports the same count.
        ArcadeNetworking.giveStack(player, new class_1799(ArcadeEconomy.playItem(), tokens));
        player.method_43496(class_2561.method_43469("minigamesarcade.session.refunded", new Object[] {tokens})
                .method_27692(class_124.field_1080));
    }
}
