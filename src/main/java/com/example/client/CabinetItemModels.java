/*
 * Registers a minigamesarcade:skin model predicate on the arcade cabinet item, which reads the
 * skin entry from a property map component on the stack and turns it into a number the item model
 * can select a variant by.
 */
package com.example.client;

import com.example.ModBlocks;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_5272;
import net.minecraft.class_9275;
import net.minecraft.class_9334;

/** Item-side visual switches for the arcade cabinet: swap in the skin variant model. */
@Environment(EnvType.CLIENT)
public final class CabinetItemModels {
    private CabinetItemModels() {}

    public static void register() {
        class_5272.method_27879(ModBlocks.ARCADE_CABINET.method_8389(),
                class_2960.method_60655("minigamesarcade", "skin"), (stack, level, entity, seed) -> {
                    class_9275 props = stack.method_57824(class_9334.field_49623);
                    String skin = props == null ? null : props.comp_2381().get("skin");
                    // A missing component, a missing skin entry or an unknown name all give 0.0,
                    // the value for the plain model; for example "ruby" returns 0.8.
                    if (skin == null) return 0.0F;
                    return switch (skin) {
                        case "gold" -> 0.6F;
                        case "creeper" -> 0.4F;
                        case "ruby" -> 0.8F;
                        case "neon" -> 0.2F;
                        default -> 0.0F;
                    };
                });
    }
}
