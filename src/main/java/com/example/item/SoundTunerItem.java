package com.example.item;

import com.example.arcade.AmbientMusic;
import com.example.compat.Interact;

import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;

/**
 * The sound tuner, a tool for arcade machines. Using it on a machine cycles that machine
 * on the client; using it in the air shows a hint, or opens the settings when sneaking.
 */
public class SoundTunerItem extends class_1792 {
    /** Hooks supplied by the client half of the mod; null when there is no client. */
    public static ClientHooks client;

    public SoundTunerItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /** Registers the callback that handles using blocks that are arcade machines. */
    public static void registerEvents() {
        // Runs on both sides for every block use; PASS lets normal interaction go on, SUCCESS
        // stops it.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Spectators never trigger machine handling.
            if (player.method_7325()) return class_1269.field_5811;
            class_2338 clicked = hit.method_17777();
            class_2680 state = level.method_8320(clicked);
            if (!AmbientMusic.isMachine(state)) return class_1269.field_5811;
            // Checks the stack in the hand being used, not just the main hand.
            if (!(player.method_5998(hand).method_7909() instanceof SoundTunerItem)) {
                // Anything other than the tuner: tell the client about the main-hand use,
                // but let normal interaction go on.
                if (level.method_8608() && client != null && hand == class_1268.field_5808) {
                    client.usedMachine(AmbientMusic.primary(state, clicked));
                }
                return class_1269.field_5811;
            }
            // The cycle happens client-side only, but both sides return SUCCESS so the machine's
            // own use does not run while holding the tuner.
            if (level.method_8608() && client != null) {
                client.cycleMachine(AmbientMusic.primary(state, clicked));
            }
            return class_1269.field_5812;
        });
    }

    /**
     * Air use does nothing on the server or without client hooks, yet still reports success.
     */
    @Override
    public class_1271<class_1799> method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        if (level.method_8608() && client != null) {
            // Sneaking opens the settings, otherwise show a hint.
            if (player.method_21823()) {
                client.openSettings();
            } else {
                client.hint();
            }
        }
        return Interact.holder(class_1269.field_5812, player.method_5998(hand));
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        Consumer<class_2561> add = tooltip::add;
        // Three lines added in order; the third uses a different color from the first two.
        add.accept(class_2561.method_43471("item.minigamesarcade.sound_tuner.tooltip1").method_27692(class_124.field_1080));
        add.accept(class_2561.method_43471("item.minigamesarcade.sound_tuner.tooltip2").method_27692(class_124.field_1080));
        add.accept(class_2561.method_43471("item.minigamesarcade.sound_tuner.tooltip3").method_27692(class_124.field_1062));
    }

    /** Client-side entry points the item calls into, implemented by the client bootstrap. */
    public interface ClientHooks {
        /** Tuner used on the machine at this position. */
        void cycleMachine(class_2338 pos);

        /** Tuner used in the air without sneaking. */
        void hint();

        /** Machine at this position used with the main hand while not holding the tuner. */
        void usedMachine(class_2338 pos);

        /** Sneak-use in the air: open the settings screen. */
        void openSettings();
    }
}
