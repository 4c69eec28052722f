/*
 * Installs the client side of the sound tuner. It computes the sound settings once and runs
 * ArcadeSoundSettings.tick at the end of every client tick. It then replaces SoundTunerItem.client
 * with hooks that open the settings screen, step a machine's volume, show a hint and record a used
 * machine.
 */
package com.example.client;

import com.example.item.SoundTunerItem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1109;
import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

/**
 * Client wiring for the sound tuner: registers the sound-settings tick
 * and hooks the {@link SoundTunerItem} callbacks (screen, volume cycle, hint).
 */
@Environment(EnvType.CLIENT)
public final class SoundTunerClient {
    private SoundTunerClient() {}

    public static void register() {
        ArcadeSoundSettings.recompute();
        ClientTickEvents.END_CLIENT_TICK.register(ArcadeSoundSettings::tick);

        SoundTunerItem.client = new SoundTunerItem.ClientHooks() {
            @Override public void openSettings() {
                class_310 mc = class_310.method_1551();
                // The screen is opened through mc.execute, so it is scheduled on the client thread
                // whatever thread calls the hook.
                mc.execute(() -> mc.method_1507(new SoundTunerScreen()));
            }

            @Override public void cycleMachine(class_2338 primary) {
                class_310 mc = class_310.method_1551();
                // cycle returns a step index that is looked up in LEVEL_PERCENT to get the new
                // percentage.
                int step = ArcadeSoundSettings.cycle(primary);
                int pct = ArcadeSoundSettings.LEVEL_PERCENT[step];
                // Without a player the message is skipped, but the feedback sound still plays.
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(pct == 0
                            ? class_2561.method_43471("minigamesarcade.tuner.machine_muted")
                                       .method_27692(class_124.field_1080)
                            : class_2561.method_43469("minigamesarcade.tuner.machine_volume", pct)
                                       .method_27692(class_124.field_1075), true);
                }
                // Loudness and pitch follow the new level: at 50% the volume is 0.20 + 0.25 = 0.45
                // with pitch 1.25, and muted plays at 0.15 with pitch 0.6.
                float vol = pct == 0 ? 0.15F : 0.20F + 0.50F * pct / 100F;
                mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14793.comp_349(),
                        pct == 0 ? 0.6F : 1.0F + pct / 200F, vol));
            }

            @Override public void hint() {
                class_310 mc = class_310.method_1551();
                if (mc.field_1724 != null) {
                    mc.field_1724.method_7353(class_2561.method_43471(
                            "minigamesarcade.tuner.hint").method_27692(class_124.field_1075), true);
                }
            }

            @Override public void usedMachine(class_2338 primary) {
                ArcadeSoundSettings.noteMachine(primary);
            }
        };
    }
}
