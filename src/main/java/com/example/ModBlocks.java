/*
 * Creates and registers every arcade machine, plush and decor entry under the minigamesarcade
 * namespace during static initialization, and keeps each result in a public constant or array for
 * other code to use. Every entry goes through registerBlock, which registers the constructed
 * object and then a paired item under the same identifier. Plushies take an extra step through
 * registerPlush, which also appends them to PLUSHIES. All work happens in field initializers and
 * static blocks, so their order in the source is the order in which they run. PLUSHIES and
 * RACCOON_SQUEAK must come before any plush registration, and the color name arrays must come
 * before the loops that size and fill the carpet and tile arrays.
 */
package com.example;

import com.example.block.AirHockeyBlock;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.BowlingAlleyBlock;
import com.example.block.ChangeMachineBlock;
import com.example.block.ClawMachineBlock;
import com.example.block.DanceMachineBlock;
import com.example.block.GardenDefenseBlock;
import com.example.block.GoldenCabinetBlock;
import com.example.block.HoopShotBlock;
import com.example.block.LeaderboardBlock;
import com.example.block.MiniJukeboxBlock;
import com.example.block.NeonSignBlock;
import com.example.block.PhotoBoothBlock;
import com.example.block.PinballMachineBlock;
import com.example.block.PlinkoMachineBlock;
import com.example.block.PlushBlock;
import com.example.block.PrizeCounterBlock;
import com.example.block.PrizeWheelBlock;
import com.example.block.RaceCabinetBlock;
import com.example.block.SkeeBallBlock;
import com.example.block.StackerMachineBlock;
import com.example.block.TicketMuncherBlock;
import com.example.block.WhackMachineBlock;
import com.example.item.DecorBlockItem;
import com.example.item.MiniJukeboxItem;
import com.example.item.PlushItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.class_1747;
import net.minecraft.class_1765;
import net.minecraft.class_1792;
import net.minecraft.class_1814;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2498;
import net.minecraft.class_2577;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3619;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.jetbrains.annotations.Nullable;

/** All arcade machines, plushies, and decor blocks. */
public final class ModBlocks {
    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModBlocks() {}

    /**
     * Shared base settings for several machines. Callers chain their own method_31710 color and
     * method_9631 state function onto the returned object, so those machines differ only in those
     * two calls.
     */
    private static class_4970.class_2251 machine(class_5321<class_2248> key) {
        return class_4970.class_2251.method_9637().method_9629(2.5F, 6.0F)
                .method_9626(class_2498.field_11533).method_22488().method_50012(class_3619.field_15972);
    }

    /**
     * registerPlush fills this list in registration order. The four named plush constants come
     * first, then the static-block plushies from pig_plush through trash_plush. It must stay above
     * every registerPlush call, or the add would find a null list during class initialization.
     */
    public static final List<class_2248> PLUSHIES = new ArrayList<>();

    /**
     * Registered before the static block below because the raccoon and trash plush voices read
     * this field. If it were moved below them, they would receive null.
     */
    public static final class_3414 RACCOON_SQUEAK = registerSound("plush.raccoon_squeak");

    /**
     * The state value is 9 when HALF equals class_2756.field_12609 and 4 for the other half. The
     * claw, pinball, garden, plinko, golden and stacker entries repeat this two-valued pattern
     * with their own numbers.
     */
    public static final class_2248 ARCADE_CABINET = registerBlock("arcade_cabinet", key ->
            new ArcadeCabinetBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16014).method_9629(2.0F, 6.0F).method_9626(class_2498.field_11533).method_22488().method_9631(state -> state.method_11654(ArcadeCabinetBlock.HALF) == class_2756.field_12609 ? 9 : 4).method_50012(class_3619.field_15972)), (block, props) -> new class_1765(block, props));
    /**
     * Built on machine(), so it inherits the shared settings and only adds a color and a constant
     * value of 5 for every state.
     */
    public static final class_2248 CHANGE_MACHINE = registerBlock("change_machine", key ->
            new ChangeMachineBlock(machine(key).method_31710(class_3620.field_16024).method_9631(state -> 5)), class_1747::new);
    public static final class_2248 PRIZE_COUNTER = registerBlock("prize_counter", key ->
            new PrizeCounterBlock(machine(key).method_31710(class_3620.field_16030).method_9631(state -> 6)), class_1747::new);
    /**
     * The state value follows the PLAYING property: 10 while true and 0 while false. Its item is a
     * MiniJukeboxItem rather than a generic one.
     */
    public static final class_2248 MINI_JUKEBOX = registerBlock("mini_jukebox", key ->
            new MiniJukeboxBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16000).method_9629(1.5F, 6.0F).method_9626(class_2498.field_11547).method_9631(state -> state.method_11654(MiniJukeboxBlock.PLAYING) ? 10 : 0).method_22488()), MiniJukeboxItem::new);

    /**
     * These four use the short registerPlush overload. A null sound means no voice, and the rarity
     * comes from the name prefix.
     */
    public static final class_2248 CREEPER_PLUSH = registerPlush("creeper_plush", class_3620.field_15997, 4.6F, 15.0F, null);
    public static final class_2248 CAPYBARA_PLUSH = registerPlush("capybara_plush", class_3620.field_15977, 5.0F, 12.0F, null);
    public static final class_2248 CRAB_PLUSH = registerPlush("crab_plush", class_3620.field_15987, 6.5F, 10.0F, null);
    /**
     * Of these four, only SLIME_PLUSH gets a voice, which PlushBlock.Voice.mob wraps.
     */
    public static final class_2248 SLIME_PLUSH = registerPlush("slime_plush", class_3620.field_15997, 4.6F, 9.0F, class_3417.field_15148);

    static {
        // None of these plushies is kept in its own field, so other code can reach them only
        // through PLUSHIES.
        registerPlush("pig_plush", class_3620.field_16030, 4.5F, 13.0F, null);
        registerPlush("cow_plush", class_3620.field_16022, 4.8F, 13.5F, null);
        registerPlush("sheep_plush", class_3620.field_16022, 4.8F, 12.5F, null);
        registerPlush("chicken_plush", class_3620.field_16022, 4.2F, 13.0F, null);
        registerPlush("axolotl_plush", class_3620.field_16030, 5.5F, 10.0F, class_3417.field_28290);
        registerPlush("frog_plush", class_3620.field_15997, 5.0F, 9.0F, class_3417.field_37313);
        registerPlush("fox_plush", class_3620.field_15987, 5.0F, 14.0F, null);
        registerPlush("bee_plush", class_3620.field_16010, 4.6F, 11.0F, class_3417.field_20607);
        registerPlush("allay_plush", class_3620.field_16024, 4.8F, 11.0F, class_3417.field_38370);
        registerPlush("warden_plush", class_3620.field_16026, 5.0F, 14.0F, null);
        registerPlush("enderman_plush", class_3620.field_16009, 4.5F, 13.0F, null);
        registerPlush("ghast_plush", class_3620.field_16022, 4.8F, 13.0F, null);
        registerPlush("panda_plush", class_3620.field_16022, 4.8F, 13.0F, null);
        registerPlush("cat_plush", class_3620.field_15987, 4.8F, 14.0F, class_3417.field_14741);
        registerPlush("sniffer_plush", class_3620.field_16020, 5.5F, 11.0F, null);
        // Matches the golden_ prefix test in the short registerPlush, so its item gets
        // class_1814.field_8903. yuzu_capybara_plush below does not match.
        registerPlush("golden_capybara_plush", class_3620.field_15994, 5.0F, 12.0F, null);
        registerPlush("yuzu_capybara_plush", class_3620.field_15977, 5.0F, 14.2F, null);
        // Raccoon and trash skip the short overload so they can pass an explicit Voice built on
        // RACCOON_SQUEAK, a squeak shift and a rarity. They differ in the Voice's second value
        // (0.95 versus 1.3), the shift (0.0 versus 0.25), the rarity, and the tooltip key that
        // only trash has.
        registerPlush("raccoon_plush", class_3620.field_15978, 5.0F, 14.5F, new PlushBlock.Voice(RACCOON_SQUEAK, 0.95F, 0.15F, 0.9F, 0.6F), 0.0F, class_1814.field_8907, null);
        registerPlush("trash_plush", class_3620.field_15993, 5.0F, 14.5F, new PlushBlock.Voice(RACCOON_SQUEAK, 1.3F, 0.15F, 0.9F, 0.6F), 0.25F, class_1814.field_8903, "block.minigamesarcade.trash_plush.tooltip");
    }

    /**
     * Declared after the plush static block, so this constant is assigned only once that block has
     * finished.
     */
    public static final class_2248 CLAW_MACHINE = registerBlock("claw_machine", key ->
            new ClawMachineBlock(machine(key).method_31710(class_3620.field_16030).method_9631(state -> state.method_11654(ClawMachineBlock.HALF) == class_2756.field_12609 ? 10 : 5)), (block, props) -> new class_1765(block, props));
    public static final class_2248 TICKET_MUNCHER = registerBlock("ticket_muncher", key ->
            new TicketMuncherBlock(machine(key).method_31710(class_3620.field_16010).method_9631(state -> 6)), class_1747::new);
    public static final class_2248 SKEE_BALL = registerBlock("skee_ball", key ->
            new SkeeBallBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15996).method_9629(1.5F, 4.0F).method_9626(class_2498.field_11547).method_22488().method_50012(class_3619.field_15972).method_9631(state -> 4)), class_1747::new);
    public static final class_2248 PINBALL_MACHINE = registerBlock("pinball_machine", key ->
            new PinballMachineBlock(machine(key).method_31710(class_3620.field_15995).method_9631(state -> state.method_11654(PinballMachineBlock.HALF) == class_2756.field_12609 ? 11 : 6)), (block, props) -> new class_1765(block, props));
    public static final class_2248 GARDEN_DEFENSE = registerBlock("garden_defense", key ->
            new GardenDefenseBlock(machine(key).method_31710(class_3620.field_15995).method_9631(state -> state.method_11654(GardenDefenseBlock.HALF) == class_2756.field_12609 ? 11 : 7)), (block, props) -> new class_1765(block, props));
    public static final class_2248 PLINKO_MACHINE = registerBlock("plinko_machine", key ->
            new PlinkoMachineBlock(machine(key).method_31710(class_3620.field_16024).method_9631(state -> state.method_11654(PlinkoMachineBlock.HALF) == class_2756.field_12609 ? 10 : 7)), (block, props) -> new class_1765(block, props));
    /**
     * Applies class_1814.field_8904 to its item properties before building the class_1765 item.
     * Its state value is 12 or 7 depending on the half.
     */
    public static final class_2248 GOLDEN_CABINET = registerBlock("golden_arcade_cabinet", key ->
            new GoldenCabinetBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15994).method_9629(2.5F, 8.0F).method_9626(class_2498.field_11533).method_22488().method_9631(state -> state.method_11654(ArcadeCabinetBlock.HALF) == class_2756.field_12609 ? 12 : 7).method_50012(class_3619.field_15972)), (block, props) -> new class_1765(block, props.method_7894(class_1814.field_8904)));

    /**
     * Its item is a DecorBlockItem tagged with the string neon_sign, the same item type the
     * carpets and tiles below use.
     */
    public static final class_2248 NEON_SIGN = registerBlock("neon_sign", key ->
            new NeonSignBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16030).method_9632(0.8F).method_9626(class_2498.field_11537).method_22488().method_9634().method_9631(state -> 12)), (b, p) -> new DecorBlockItem(b, p, "neon_sign"));
    /**
     * The registry path is leaderboard_board, which is not the constant's name. Several entries
     * below (air_hockey_table, silverfish_smash, pig_rush, block_stacker) also differ from their
     * constants, and editing the string changes the registered identifier.
     */
    public static final class_2248 LEADERBOARD = registerBlock("leaderboard_board", key ->
            new LeaderboardBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16009).method_9632(1.5F).method_9626(class_2498.field_11533).method_22488().method_9631(state -> 8)), class_1747::new);

    /**
     * Uses its own PART property: TOP gives 9 and every other part gives 4.
     */
    public static final class_2248 HOOP_SHOT = registerBlock("hoop_shot", key ->
            new HoopShotBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15987).method_9629(2.0F, 6.0F).method_9626(class_2498.field_11533).method_22488().method_50012(class_3619.field_15972).method_9631(state -> state.method_11654(HoopShotBlock.PART) == HoopShotBlock.Part.TOP ? 9 : 4)), class_1747::new);
    /**
     * The switch assigns values by part: HOOD gives 10, RETURN and DECK give 6, and the default
     * arm gives 3 for any other BowlingAlleyBlock.Part value.
     */
    public static final class_2248 BOWLING_ALLEY = registerBlock("bowling_alley", key ->
            new BowlingAlleyBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15996).method_9629(2.0F, 6.0F).method_9626(class_2498.field_11547).method_22488().method_50012(class_3619.field_15972).method_9631(state -> switch (state.method_11654(BowlingAlleyBlock.PART)) {
                case HOOD -> 10;
                case RETURN, DECK -> 6;
                default -> 3;
            })), class_1747::new);
    /**
     * TOP gives 11, MID gives 8 and PAD gives 6. Any other part falls to the default of 4.
     */
    public static final class_2248 DANCE_DASH = registerBlock("dance_dash", key ->
            new DanceMachineBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15998).method_9629(2.0F, 6.0F).method_9626(class_2498.field_11533).method_22488().method_50012(class_3619.field_15972).method_9631(state -> switch (state.method_11654(DanceMachineBlock.PART)) {
                case TOP -> 11;
                case MID -> 8;
                case PAD -> 6;
                default -> 4;
            })), class_1747::new);
    public static final class_2248 AIR_HOCKEY = registerBlock("air_hockey_table", key ->
            new AirHockeyBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16026).method_9629(2.0F, 6.0F).method_9626(class_2498.field_11533).method_22488().method_50012(class_3619.field_15972).method_9631(state -> 6)), class_1747::new);
    public static final class_2248 WHACK_MACHINE = registerBlock("silverfish_smash", key ->
            new WhackMachineBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16014).method_9629(2.0F, 6.0F).method_9626(class_2498.field_11533).method_22488().method_50012(class_3619.field_15972).method_9631(state -> 5)), class_1747::new);
    /**
     * UPPER gives 10 and every other part gives 3.
     */
    public static final class_2248 RACE_CABINET = registerBlock("pig_rush", key ->
            new RaceCabinetBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16030).method_9629(2.0F, 6.0F).method_9626(class_2498.field_11533).method_22488().method_50012(class_3619.field_15972).method_9631(state -> state.method_11654(RaceCabinetBlock.PART) == RaceCabinetBlock.Part.UPPER ? 10 : 3)), class_1747::new);
    public static final class_2248 PHOTO_BOOTH = registerBlock("photo_booth", key ->
            new PhotoBoothBlock(machine(key).method_31710(class_3620.field_16020).method_9631(state -> 6)), (block, props) -> new class_1765(block, props));
    public static final class_2248 STACKER_MACHINE = registerBlock("block_stacker", key ->
            new StackerMachineBlock(machine(key).method_31710(class_3620.field_16010).method_9631(state -> state.method_11654(StackerMachineBlock.HALF) == class_2756.field_12609 ? 12 : 9)), (block, props) -> new class_1765(block, props));
    /**
     * Its class_1747 item gets class_1814.field_8903 applied to its properties. The other
     * class_1747 items here take their properties unchanged.
     */
    public static final class_2248 PRIZE_WHEEL = registerBlock("prize_wheel", key ->
            new PrizeWheelBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16020).method_9629(2.0F, 6.0F).method_9626(class_2498.field_11547).method_22488().method_50012(class_3619.field_15972).method_9631(state -> 9)), (block, props) -> new class_1747(block, props.method_7894(class_1814.field_8903)));

    /**
     * Short overload for plushies that use a mob sound. A non-null sound is wrapped by
     * PlushBlock.Voice.mob, the squeak shift is 0 and there is no tooltip. Rarity is
     * class_1814.field_8903 for names starting with golden_ or warden and class_1814.field_8907
     * otherwise. For example, warden_plush gets field_8903, while yuzu_capybara_plush gets
     * field_8907 because only the prefix is tested.
     */
    private static class_2248 registerPlush(String name, class_3620 color, float half, float height, @Nullable class_3414 voice) {
        return registerPlush(
                name,
                color,
                half,
                height,
                voice == null ? null : PlushBlock.Voice.mob(voice),
                0.0F,
                name.startsWith("golden_") || name.startsWith("warden") ? class_1814.field_8903 : class_1814.field_8907,
                null
        );
    }

    /**
     * Builds the PlushBlock from the given size numbers, voice and squeak shift on a settings
     * chain in which only the color varies. It pairs the block with a PlushItem that carries the
     * rarity and tooltip key.
     */
    private static class_2248 registerPlush(
            String name,
            class_3620 color,
            float half,
            float height,
            PlushBlock.@Nullable Voice voice,
            float squeakShift,
            class_1814 rarity,
            @Nullable String tooltipKey
    ) {
        class_2248 plush = registerBlock(name, key ->
                new PlushBlock(
                        class_4970.class_2251.method_9637()
                                .method_31710(color).method_9632(0.4F).method_9626(class_2498.field_11543).method_22488().method_50013(),
                        half,
                        height,
                        voice,
                        squeakShift
                ), (block, props) -> new PlushItem(block, props.method_7894(rarity), tooltipKey));
        // Appended only after registerBlock returns, so PLUSHIES holds the registered instances in
        // call order.
        PLUSHIES.add(plush);
        return plush;
    }

    /**
     * Registers into class_7923.field_41172 a value built from the same identifier it is keyed by,
     * and returns the registered value.
     */
    private static class_3414 registerSound(String name) {
        class_2960 id = class_2960.method_60655("minigamesarcade", name);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    /**
     * The color names double as identifier suffixes, giving neon_carpet_pink through
     * neon_carpet_yellow. NEON_CARPETS is sized from this array, so this one must be declared
     * first.
     */
    public static final String[] NEON_COLORS = {"pink", "cyan", "purple", "lime", "yellow"};
    public static final class_2248[] NEON_CARPETS = new class_2248[NEON_COLORS.length];

    /**
     * Produces glow_tile_pink, glow_tile_cyan and glow_tile_rainbow. GLOW_TILES is sized from this
     * array, so this one must come first.
     */
    public static final String[] TILE_COLORS = {"pink", "cyan", "rainbow"};
    public static final class_2248[] GLOW_TILES = new class_2248[TILE_COLORS.length];

    static {
        // Indexed in parallel with NEON_COLORS: carpetColors[i] is the method_31710 argument for
        // NEON_COLORS[i]. Adding a color name without a matching entry here makes the loop index
        // past the end of this array.
        class_3620[] carpetColors = {class_3620.field_16030, class_3620.field_16026, class_3620.field_16014, class_3620.field_15997, class_3620.field_16010};
        for (int i = 0; i < NEON_COLORS.length; i++) {
            // Copied into a final local so the lambda can capture it, because the loop variable i
            // is not effectively final.
            final class_3620 mapColor = carpetColors[i];
            // All five carpets share the DecorBlockItem string neon_carpet, so their items differ
            // only by registry path.
            NEON_CARPETS[i] = registerBlock("neon_carpet_" + NEON_COLORS[i], key ->
                    new class_2577(class_4970.class_2251.method_9637().method_31710(mapColor).method_9632(0.1F).method_9626(class_2498.field_11543).method_50013().method_9631(state -> 3)), (b, p) -> new DecorBlockItem(b, p, "neon_carpet"));
        }
        // Uses the same index pairing with TILE_COLORS, three entries each.
        class_3620[] tileColors = {class_3620.field_16030, class_3620.field_16026, class_3620.field_15998};
        for (int i = 0; i < TILE_COLORS.length; i++) {
            final class_3620 mapColor = tileColors[i];
            // Glow tiles are plain class_2248 instances with a constant state value of 12. They
            // share the glow_tile DecorBlockItem string.
            GLOW_TILES[i] = registerBlock("glow_tile_" + TILE_COLORS[i], key ->
                    new class_2248(class_4970.class_2251.method_9637().method_31710(mapColor).method_9629(1.2F, 6.0F).method_9626(class_2498.field_11537).method_9631(state -> 12)), (b, p) -> new DecorBlockItem(b, p, "glow_tile"));
        }
    }

    /**
     * Derives one identifier from name and uses it for both keys, so each item has the same path
     * as its block. For example, pig_rush becomes minigamesarcade:pig_rush in both registries. The
     * factory receives the block key and the block is registered first. The item factory then gets
     * the instance returned by registration and a new class_1792.class_1793, which callers may
     * extend.
     */
    private static class_2248 registerBlock(String name, Function<class_5321<class_2248>, class_2248> factory, BiFunction<class_2248, class_1792.class_1793, class_1792> itemFactory) {
        class_2960 id = class_2960.method_60655("minigamesarcade", name);
        class_5321<class_2248> blockKey = class_5321.method_29179(class_7924.field_41254, id);
        class_2248 registered = class_2378.method_39197(class_7923.field_41175, blockKey, factory.apply(blockKey));
        class_5321<class_1792> itemKey = class_5321.method_29179(class_7924.field_41197, id);
        // The registered item is neither returned nor stored here, so other code can reach it only
        // through the registry.
        class_2378.method_39197(class_7923.field_41178, itemKey, itemFactory.apply(registered, new class_1792.class_1793()));
        return registered;
    }

    /**
     * Has no body of its own. Calling it makes ModBlocks initialize, which runs every field
     * initializer and static block above in source order, so all registration happens on the first
     * call.
     */
    public static void register() {
    }
}
