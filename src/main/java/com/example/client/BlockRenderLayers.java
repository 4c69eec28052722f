/*
 * Assigns non-solid render layers to arcade blocks by registry name: register runs through a
 * cutout list and then a translucent list, and put looks each name up in the block registry under
 * the minigamesarcade namespace before handing the block and layer to Fabric's render layer map. A
 * name with no registered block is logged and skipped rather than failing. register has to run
 * after the arcade blocks are registered, or every lookup misses and only warnings result.
 */
package com.example.client;

import com.example.MiniGamesArcade;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Render layers for the arcade blocks that are not solid: the plushies and the
 * hoop use cutout, the cabinets, machines, signs and glow tiles translucent.
 */
@Environment(EnvType.CLIENT)
public final class BlockRenderLayers {
    private BlockRenderLayers() {}

    /** Cutout blocks. */
    private static final String[] CUTOUT = {
        "allay_plush", "axolotl_plush", "bee_plush", "capybara_plush", "cat_plush",
        "chicken_plush", "cow_plush", "crab_plush", "creeper_plush", "enderman_plush",
        "fox_plush", "frog_plush", "ghast_plush", "golden_capybara_plush", "hoop_shot",
        "panda_plush", "pig_plush", "raccoon_plush", "sheep_plush", "slime_plush",
        "sniffer_plush", "trash_plush", "warden_plush", "yuzu_capybara_plush"
    };

    /** Translucent blocks. */
    private static final String[] TRANSLUCENT = {
        "arcade_cabinet", "block_stacker", "change_machine", "claw_machine",
        "glow_tile_cyan", "glow_tile_pink", "glow_tile_rainbow", "golden_arcade_cabinet",
        "gumball_machine", "leaderboard_board", "neon_sign", "photo_booth",
        "pinball_machine", "plinko_machine", "prize_counter", "ticket_booth_window"
    };

    public static void register() {
        for (String id : CUTOUT) put(id, class_1921.method_23581());
        for (String id : TRANSLUCENT) put(id, class_1921.method_23583());
    }

    private static void put(String id, class_1921 layer) {
        class_2960 key = class_2960.method_60655("minigamesarcade", id);
        // ifPresentOrElse keeps a missing name from throwing; the warning prints the full
        // namespaced key so the stray entry can be found in either array.
        class_7923.field_41175.method_17966(key).ifPresentOrElse(
                block -> BlockRenderLayerMap.INSTANCE.putBlock(block, layer),
                () -> MiniGamesArcade.LOGGER.warn("Render layer for unknown block {}", key));
    }
}
