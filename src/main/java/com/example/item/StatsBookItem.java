/*
 * Opens the stats screen from one use handler: on the server it plays a sound at the player's
 * block position and asks StatsBookNetworking to open the screen for that player.
 */
package com.example.item;

import com.example.compat.Interact;
import com.example.network.StatsBookNetworking;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * The stats book. Use it to open the stats screen.
 *
 * <p>Server side it plays a sound and asks the client (via {@link StatsBookNetworking})
 * to open the screen.
 */
public class StatsBookItem extends class_1792 {
    public StatsBookItem(class_1792.class_1793 properties) {
        super(properties);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        // The client-side player is not a server player, so the sound and the open request run
        // once, from the server, and the client goes straight to the shared return.
        if (player instanceof class_3222 sp) {
            // With a null source player the sound is not withheld from the user; it plays at
            // volume 0.8 and pitch 1.0.
            level.method_8396(null, player.method_24515(),
                    class_3417.field_17481, class_3419.field_15248, 0.8F, 1.0F);
            StatsBookNetworking.open(sp);
        }
        return Interact.holder(class_1269.field_5812, player.method_5998(hand));
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        tooltip.add(class_2561.method_43471("item.minigamesarcade.stats_book.tooltip")
                .method_27692(class_124.field_1080));
    }
}
