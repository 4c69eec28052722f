/*
 * Registers the mod's standalone items and the single creative tab when the class is initialized.
 * Each item field calls register(), which builds a key in the "minigamesarcade" namespace and
 * registers whatever the factory returns; skin() layers cabinet-skin variants on top of it. The
 * tab's entries callback runs only when invoked and lists ModBlocks machines, everything in
 * ModDecor.TAB, poster stacks found in the painting lookup and this class's items, in a fixed
 * hand-written order. Reading ModDecor.TAB from that callback initializes ModDecor if it has not
 * been already.
 */
package com.example;

import com.example.arcade.ArcadeDiscs;
import com.example.block.CabinetSkin;
import com.example.item.ArcadeBasketballItem;
import com.example.item.BowlingBallItem;
import com.example.item.CabinetSkinItem;
import com.example.item.SoundTunerItem;
import com.example.item.StatsBookItem;
import com.example.item.TicketVoucherItem;

import java.util.function.Function;

import net.minecraft.class_1761;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1814;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/** Registers mod items and the creative-tab group. */
public final class ModItems {

    /** Arcade token. Stacks to 64. */
    public static final class_1792 ARCADE_TOKEN = register("arcade_token", class_1792::new,
            new class_1792.class_1793().method_7889(64));

    /** Prize ticket. Stacks to 99. */
    public static final class_1792 PRIZE_TICKET = register("prize_ticket", class_1792::new,
            new class_1792.class_1793().method_7889(99));

    /** Prize voucher. */
    public static final class_1792 TICKET_VOUCHER = register("ticket_voucher", TicketVoucherItem::new,
            new class_1792.class_1793().method_7889(16).method_7894(class_1814.field_8907));

    /** Basketball for the hoop shot. */
    public static final class_1792 ARCADE_BASKETBALL = register("arcade_basketball", ArcadeBasketballItem::new,
            new class_1792.class_1793().method_7889(1));

    /** Bowling ball for the bowling alley. */
    public static final class_1792 BOWLING_BALL = register("bowling_ball", BowlingBallItem::new,
            new class_1792.class_1793().method_7889(1));

    /** Padded mallet. */
    public static final class_1792 PADDED_MALLET = register("padded_mallet", class_1792::new,
            new class_1792.class_1793().method_7889(1));

    /** Player stats book. */
    public static final class_1792 STATS_BOOK = register("stats_book", StatsBookItem::new,
            new class_1792.class_1793().method_7889(1).method_7894(class_1814.field_8907));

    /** Sound tuner. */
    public static final class_1792 SOUND_TUNER = register("sound_tuner", SoundTunerItem::new,
            new class_1792.class_1793().method_7889(1));

    // Cabinet skins; rarity escalates with the tier.
    public static final class_1792 SKIN_CLASSIC = skin(CabinetSkin.CLASSIC, class_1814.field_8906);
    /**
     * NEON and CREEPER share field_8907, the same value TICKET_VOUCHER and STATS_BOOK use.
     */
    public static final class_1792 SKIN_NEON = skin(CabinetSkin.NEON, class_1814.field_8907);
    public static final class_1792 SKIN_CREEPER = skin(CabinetSkin.CREEPER, class_1814.field_8907);
    public static final class_1792 SKIN_RUBY = skin(CabinetSkin.RUBY, class_1814.field_8903);
    public static final class_1792 SKIN_GOLD = skin(CabinetSkin.GOLD, class_1814.field_8904);

    /**
     * The id is "cabinet_skin_" plus skin.method_15434(), and the lambda captures skin so each
     * CabinetSkinItem is built for its own tier; every skin stacks to 16 with the rarity given by
     * the caller.
     */
    private static class_1792 skin(CabinetSkin skin, class_1814 rarity) {
        return register("cabinet_skin_" + skin.method_15434(), props -> new CabinetSkinItem(skin, props),
                new class_1792.class_1793().method_7889(16).method_7894(rarity));
    }

    /** Single creative tab: arcade machines, decor and items. */
    public static final class_1761 ARCADE_TAB = class_2378.method_10230(class_7923.field_44687,
            class_2960.method_60655("minigamesarcade", "minigamesarcade_tab"),
            class_1761.method_47307(class_1761.class_7915.field_41049, 0)
                    .method_47321(class_2561.method_43471("itemGroup.minigamesarcade.minigamesarcade_tab"))
                    .method_47320(() -> new class_1799(ModBlocks.ARCADE_CABINET))
                    .method_47317((params, output) -> {
                        // method_8389 gives each block's item form; the sequence of calls in this
                        // callback is the order entries are added to the output.
                        output.method_45421(ModBlocks.ARCADE_CABINET.method_8389());
                        output.method_45421(ModBlocks.GOLDEN_CABINET.method_8389());
                        output.method_45421(ModBlocks.CHANGE_MACHINE.method_8389());
                        output.method_45421(ModBlocks.PRIZE_COUNTER.method_8389());
                        output.method_45421(ModBlocks.CLAW_MACHINE.method_8389());
                        output.method_45421(ModBlocks.SKEE_BALL.method_8389());
                        output.method_45421(ModBlocks.HOOP_SHOT.method_8389());
                        output.method_45421(ModBlocks.BOWLING_ALLEY.method_8389());
                        output.method_45421(ModBlocks.DANCE_DASH.method_8389());
                        output.method_45421(ModBlocks.AIR_HOCKEY.method_8389());
                        output.method_45421(ModBlocks.WHACK_MACHINE.method_8389());
                        // The mallet is placed right after WHACK_MACHINE rather than with the
                        // other items.
                        output.method_45421(ModItems.PADDED_MALLET);
                        output.method_45421(ModBlocks.RACE_CABINET.method_8389());
                        output.method_45421(ModBlocks.PINBALL_MACHINE.method_8389());
                        output.method_45421(ModBlocks.GARDEN_DEFENSE.method_8389());
                        output.method_45421(ModBlocks.PLINKO_MACHINE.method_8389());
                        output.method_45421(ModBlocks.STACKER_MACHINE.method_8389());
                        output.method_45421(ModBlocks.PHOTO_BOOTH.method_8389());
                        output.method_45421(ModBlocks.PRIZE_WHEEL.method_8389());
                        output.method_45421(ModBlocks.TICKET_MUNCHER.method_8389());
                        output.method_45421(ModBlocks.LEADERBOARD.method_8389());
                        output.method_45421(ModBlocks.NEON_SIGN.method_8389());
                        // Arrays are walked in index order, so their element order carries
                        // straight into the tab.
                        for (class_2248 b : ModBlocks.NEON_CARPETS) {
                            output.method_45421(b.method_8389());
                        }
                        for (class_2248 b : ModBlocks.GLOW_TILES) {
                            output.method_45421(b.method_8389());
                        }
                        // Decor blocks and items, in registration order via ModDecor.TAB.
                        for (class_1792 i : ModDecor.TAB) {
                            // Holds both DecorBlockItems and gumballs, exactly in the order
                            // block() and item() appended them.
                            output.method_45421(i);
                        }
                        // Arcade posters: a painting stack for each poster variant that is present.
                        params.comp_1253().method_46759(class_7924.field_41209).ifPresent(paintings -> {
                            // Runs only when comp_1253() yields a lookup for field_41209;
                            // otherwise ifPresent skips this whole part and no poster stacks
                            // appear.
                            for (String game : ModDecor.POSTERS) {
                                // A game whose poster_<name> variant is not found in the lookup is
                                // skipped, so POSTERS can list names without matching variants.
                                paintings.method_46746(ModDecor.poster(game)).ifPresent(ref -> {
                                    // A new stack and tag are built for each variant, so no stack
                                    // shares a tag with another.
                                    class_1799 poster = new class_1799(class_1802.field_8892);
                                    class_2487 entityTag = new class_2487();
                                    entityTag.method_10582("id", "minecraft:painting");
                                    // poster() is called again to get the full id string, e.g.
                                    // "minigamesarcade:poster_pinball", which is stored as the
                                    // variant next to the literal entity id.
                                    entityTag.method_10582("variant", ModDecor.poster(game).method_29177().toString());
                                    // The tag is wrapped by class_9279.method_57456 and attached
                                    // under component class_9334.field_49609.
                                    poster.method_57379(class_9334.field_49609,
                                            class_9279.method_57456(entityTag));
                                    // method_45420 takes a built stack, unlike method_45421, which
                                    // is handed items.
                                    output.method_45420(poster);
                                });
                            }
                        });
                        // This class's own items follow the posters.
                        output.method_45421(ModItems.STATS_BOOK);
                        output.method_45421(ModItems.SOUND_TUNER);
                        output.method_45421(ModItems.ARCADE_TOKEN);
                        output.method_45421(ModItems.PRIZE_TICKET);
                        // A sample voucher.
                        output.method_45420(TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 100));
                        // The mini jukebox and the arcade discs.
                        output.method_45421(ModBlocks.MINI_JUKEBOX.method_8389());
                        // Discs appear in whatever order ArcadeDiscs.items() returns them.
                        for (class_1792 disc : ArcadeDiscs.items()) {
                            output.method_45421(disc);
                        }
                        // Plushies.
                        for (class_2248 b : ModBlocks.PLUSHIES) {
                            // Plushies follow the same index-order walk as the carpet and tile
                            // arrays.
                            output.method_45421(b.method_8389());
                        }
                        // Cabinet skins, in tier order.
                        output.method_45421(ModItems.SKIN_CLASSIC);
                        output.method_45421(ModItems.SKIN_NEON);
                        output.method_45421(ModItems.SKIN_CREEPER);
                        output.method_45421(ModItems.SKIN_RUBY);
                        output.method_45421(ModItems.SKIN_GOLD);
                    })
                    .method_47324());

    /**
     * Only static state lives here, so the constructor is private.
     */
    private ModItems() {
    }

    /** Registers an item under the mod namespace. */
    private static class_1792 register(String path,
            Function<class_1792.class_1793, class_1792> factory, class_1792.class_1793 settings) {
        // For example "arcade_token" becomes the key minigamesarcade:arcade_token in the item
        // registry.
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197,
                class_2960.method_60655("minigamesarcade", path));
        // The factory receives the settings the caller built, so stack size and rarity are fixed
        // at each field; the registered object is returned for the field to hold.
        return class_2378.method_39197(class_7923.field_41178, key, factory.apply(settings));
    }

    /** No-op: referencing this class initializes (and registers) the fields above. */
    public static void register() {
    }
}
