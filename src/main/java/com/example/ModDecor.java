/*
 * Builds and registers every decor entry of the "minigamesarcade" namespace during class
 * initialization, so loading the class performs all registration. Field initializers and the two
 * static blocks run top to bottom. Each calls block(), which registers a block plus a matching
 * DecorBlockItem, or item(), which registers a standalone item. Both helpers append the item to
 * the shared TAB list, so TAB ends up in exactly that textual order. props() supplies the common
 * settings chain for every block, and the name arrays drive the variant loops and are read again
 * by ModItems.
 */
package com.example;

import com.example.block.decor.ArcadeStoolBlock;
import com.example.block.decor.DiscoBallBlock;
import com.example.block.decor.DiscoFloorBlock;
import com.example.block.decor.FacingDecorBlock;
import com.example.block.decor.GumballMachineBlock;
import com.example.block.decor.MarqueeLightsBlock;
import com.example.block.decor.NeonTubeBlock;
import com.example.block.decor.PrizeShelfBlock;
import com.example.block.decor.ShapedDecorBlock;
import com.example.block.decor.TicketPileBlock;
import com.example.block.decor.VelvetRopeBlock;
import com.example.item.DecorBlockItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_1535;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2482;
import net.minecraft.class_2498;
import net.minecraft.class_2510;
import net.minecraft.class_2577;
import net.minecraft.class_259;
import net.minecraft.class_2960;
import net.minecraft.class_3620;
import net.minecraft.class_4174;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Registers the decor blocks and items: disco floor, velvet ropes, booth counter and more. */
public final class ModDecor {

    /** Creative-tab entries collected here and added to the main tab. */
    public static final List<class_1792> TAB = new ArrayList<>();

    // ---- blocks -----------------------------------------------------------------------------

    public static final String[] CARPET_STYLES =
            {"cosmic", "confetti", "galaxy", "jazz"};
    /**
     * Each color becomes an id suffix, so "red" yields neon_tube_red; the array order is also the
     * order of NEON_TUBES and of these entries in TAB.
     */
    public static final String[] TUBE_COLORS =
            {"white", "red", "orange", "yellow", "lime", "cyan", "blue", "purple", "pink"};
    /**
     * Must stay the same length as panelMap in the second static block, because that loop indexes
     * panelMap with the same i.
     */
    public static final String[] PANEL_STYLES =
            {"grid", "chevron", "wave", "stripe"};
    /**
     * One standalone item per entry, such as gumball_red; these are appended to TAB after every
     * decor block.
     */
    public static final String[] GUMBALL_COLORS =
            {"red", "orange", "yellow", "green", "blue", "purple", "pink", "white"};
    /**
     * Nothing is registered from these names here; each is only a suffix that poster() turns into
     * a registry key, and ModItems skips any name whose key has no matching variant.
     */
    public static final String[] POSTERS =
            {"claw_machine", "skee_ball", "hoop_shot", "dance_dash", "air_hockey",
                    "pinball", "plinko", "block_stacker", "prize_wheel", "flappy_phantom"};

    /**
     * These arrays are sized from their name arrays and filled by the static blocks, so they must
     * stay declared above those blocks for the loops to write into them.
     */
    public static final class_2248[] CARPET_BLOCKS = new class_2248[CARPET_STYLES.length];
    public static final class_2248[] CARPETS = new class_2248[CARPET_STYLES.length];
    public static final class_2248[] NEON_TUBES = new class_2248[TUBE_COLORS.length];
    public static final class_2248[] WALL_PANELS = new class_2248[PANEL_STYLES.length];
    public static final class_1792[] GUMBALLS = new class_1792[GUMBALL_COLORS.length];

    static {
        // Indexed in parallel with CARPET_STYLES: "cosmic" and "confetti" both take field_16009,
        // "galaxy" takes field_15984, "jazz" takes field_16022. A new style without a new entry
        // here throws ArrayIndexOutOfBoundsException, and both carpet loops reuse this map.
        class_3620[] carpetMap = {class_3620.field_16009, class_3620.field_16009,
                class_3620.field_15984, class_3620.field_16022};
        for (int i = 0; i < CARPET_STYLES.length; i++) {
            // Copying into a per-iteration local lets the lambda capture it, since i changes and
            // cannot be captured; block() applies the factory immediately, so each block gets the
            // color of its own iteration.
            var mc = carpetMap[i];
            // Every style shares the type string "arcade_carpet_block" while the id carries the
            // style, e.g. arcade_carpet_block_jazz.
            CARPET_BLOCKS[i] = block("arcade_carpet_block_" + CARPET_STYLES[i], "arcade_carpet_block",
                    k -> new class_2248(props(k, mc, 0.8F,
                            class_2498.field_11543).method_50013()));
        }
        // A second pass over the same styles registers the class_2577 variants only after all four
        // full blocks, so TAB lists the four blocks first and then the four carpets.
        for (int i = 0; i < CARPET_STYLES.length; i++) {
            var mc = carpetMap[i];
            CARPETS[i] = block("arcade_carpet_" + CARPET_STYLES[i], "arcade_carpet",
                    k -> new class_2577(props(k, mc, 0.1F, class_2498.field_11543).method_50013()));
        }
        for (int i = 0; i < TUBE_COLORS.length; i++) {
            // All nine colors share one type string, one settings chain and the constant per-state
            // value 11; only the id and array slot differ.
            NEON_TUBES[i] = block("neon_tube_" + TUBE_COLORS[i], "neon_tube",
                    k -> new NeonTubeBlock(props(k, class_3620.field_16008, 0.3F,
                            class_2498.field_11537).method_9634().method_22488()
                            .method_9631(s -> 11)));
        }
    }

    /**
     * The per-state function reads DiscoFloorBlock.LIT, giving 12 when it is true and 0 otherwise,
     * unlike the constant functions used elsewhere in this class.
     */
    public static final class_2248 DISCO_FLOOR = block("disco_floor", "disco_floor",
            k -> new DiscoFloorBlock(props(k, class_3620.field_15998, 1.2F,
                    class_2498.field_11537)
                    .method_9631(s -> s.method_11654(DiscoFloorBlock.LIT) ? 12 : 0)));
    public static final class_2248 DISCO_BALL = block("disco_ball", "disco_ball",
            k -> new DiscoBallBlock(props(k, class_3620.field_16005, 0.8F,
                    class_2498.field_11537).method_22488().method_9631(s -> 10)));
    public static final class_2248 ARCADE_STOOL = block("arcade_stool", "arcade_stool",
            k -> new ArcadeStoolBlock(props(k, class_3620.field_16020, 1.5F,
                    class_2498.field_11533).method_22488()));
    /**
     * Three boxes are combined by class_259.method_17786 into the single shape handed to
     * ShapedDecorBlock with the settings.
     */
    public static final class_2248 BAR_TABLE = block("bar_table", "bar_table",
            k -> new ShapedDecorBlock(props(k, class_3620.field_16005, 1.5F,
                    class_2498.field_11533).method_22488(),
                    class_259.method_17786(class_2248.method_9541(1, 14, 1, 15, 16, 15),   // tabletop
                            class_2248.method_9541(7, 1, 7, 9, 14, 9),                 // pedestal
                            class_2248.method_9541(3, 0, 3, 13, 1, 13))));             // foot
    /**
     * The post passes true and the rope below passes false; the same VelvetRopeBlock class covers
     * both, with different color, numbers and sound.
     */
    public static final class_2248 VELVET_ROPE_POST = block("velvet_rope_post", "velvet_rope_post",
            k -> new VelvetRopeBlock(props(k, class_3620.field_15994, 1.0F,
                    class_2498.field_11533).method_22488(), true));
    public static final class_2248 VELVET_ROPE = block("velvet_rope", "velvet_rope",
            k -> new VelvetRopeBlock(props(k, class_3620.field_16020, 0.3F,
                    class_2498.field_11543).method_22488(), false));
    /**
     * The two boxes are combined with class_259.method_1084 and passed to FacingDecorBlock, the
     * same way as for the booth window below.
     */
    public static final class_2248 TICKET_BOOTH_COUNTER = block("ticket_booth_counter", "ticket_booth_counter",
            k -> new FacingDecorBlock(props(k, class_3620.field_16020, 1.5F,
                    class_2498.field_11547).method_22488(),
                    class_259.method_1084(class_2248.method_9541(0, 0, 1, 16, 14, 16),   // body, front
                            class_2248.method_9541(0, 14, 0, 16, 16, 16))));        // counter lip
    /**
     * Unlike the counter, this entry also sets a constant per-state value of 5.
     */
    public static final class_2248 TICKET_BOOTH_WINDOW = block("ticket_booth_window", "ticket_booth_window",
            k -> new FacingDecorBlock(props(k, class_3620.field_16020, 1.0F,
                    class_2498.field_11547).method_22488().method_9631(s -> 5),
                    class_259.method_1084(class_2248.method_9541(0, 0, 0, 16, 16, 2),    // back panel
                            class_2248.method_9541(0, 13, 0, 16, 16, 6))));         // top ledge
    public static final class_2248 GUMBALL_MACHINE = block("gumball_machine", "gumball_machine",
            k -> new GumballMachineBlock(props(k, class_3620.field_16020, 1.0F,
                    class_2498.field_11537).method_22488()));
    /**
     * Same settings chain as the neon tubes, with 12 in place of 11.
     */
    public static final class_2248 MARQUEE_LIGHTS = block("marquee_lights", "marquee_lights",
            k -> new MarqueeLightsBlock(props(k, class_3620.field_15994, 0.3F,
                    class_2498.field_11537).method_9634().method_22488()
                    .method_9631(s -> 12)));
    /**
     * A plain class_2248 with no custom class; 13 is the highest constant value used in this
     * class.
     */
    public static final class_2248 MARQUEE_BLOCK = block("marquee_block", "marquee_block",
            k -> new class_2248(props(k, class_3620.field_15994, 1.0F,
                    class_2498.field_11537).method_9631(s -> 13)));
    public static final class_2248 TICKET_PILE = block("ticket_pile", "ticket_pile",
            k -> new TicketPileBlock(props(k, class_3620.field_15987, 0.2F,
                    class_2498.field_11543).method_22488()));
    public static final class_2248 PRIZE_SHELF = block("prize_shelf", "prize_shelf",
            k -> new PrizeShelfBlock(props(k, class_3620.field_15996, 1.5F,
                    class_2498.field_11547).method_22488()));
    /**
     * Tile, slab and stairs share identical color, numbers and sound.
     */
    public static final class_2248 CHECKER_TILE = block("checker_tile", "checker_tile",
            k -> new class_2248(props(k, class_3620.field_16025, 1.5F,
                    class_2498.field_11544)));
    public static final class_2248 CHECKER_TILE_SLAB = block("checker_tile_slab", "checker_tile_slab",
            k -> new class_2482(props(k, class_3620.field_16025, 1.5F,
                    class_2498.field_11544)));
    /**
     * The factory reads CHECKER_TILE.method_9564() when it runs, so this field must stay below
     * CHECKER_TILE for that field to be set already; the empty braces make an anonymous subclass
     * of class_2510.
     */
    public static final class_2248 CHECKER_TILE_STAIRS = block("checker_tile_stairs", "checker_tile_stairs",
            k -> new class_2510(CHECKER_TILE.method_9564(),
                    props(k, class_3620.field_16025, 1.5F,
                            class_2498.field_11544)) { });
    static {
        // Indexed in parallel with PANEL_STYLES, e.g. "wave" at index 2 takes field_16014.
        class_3620[] panelMap = {class_3620.field_16026, class_3620.field_16030,
                class_3620.field_16014, class_3620.field_15997};
        // This block runs after all the field initializers above it, so panels and then gumballs
        // are the last entries in TAB.
        for (int i = 0; i < PANEL_STYLES.length; i++) {
            var mc = panelMap[i];
            WALL_PANELS[i] = block("neon_wall_panel_" + PANEL_STYLES[i], "neon_wall_panel",
                    k -> new class_2248(props(k, mc, 1.5F,
                            class_2498.field_11544).method_9631(s -> 7)));
        }
        // Gumballs go through item(), so they get no block and no DecorBlockItem; each gets stack
        // size 64 and its own freshly built class_4174.class_4175 chain.
        for (int i = 0; i < GUMBALL_COLORS.length; i++) {
            GUMBALLS[i] = item("gumball_" + GUMBALL_COLORS[i],
                    new class_1792.class_1793().method_7889(64).method_19265(new class_4174.class_4175()
                            .method_19238(1).method_19237(0.2F).method_19240().method_19241().method_19242()));
        }
    }


    /** Registry key of the poster painting variant for the given game. */
    public static class_5321<class_1535> poster(String suffix) {
        // For example "pinball" gives the key minigamesarcade:poster_pinball in registry
        // field_41209; a new key is built on each call and nothing is registered.
        return class_5321.method_29179(
                class_7924.field_41209,
                class_2960.method_60655("minigamesarcade", "poster_" + suffix));
    }

    /**
     * Common settings for every decor block, built from color, the numeric pair derived from
     * hardness, and sound; callers chain further settings onto the returned object.
     */
    private static class_4970.class_2251 props(class_5321<class_2248> key,
                                               class_3620 color,
                                               float hardness,
                                               class_2498 sound) {
        // Hardness goes in unchanged and the second value is raised to at least 3.0: 0.3F gives
        // (0.3, 3.0), 1.5F gives (1.5, 3.0); since no hardness here exceeds 1.5, every block gets
        // 3.0 as the second value.
        return class_4970.class_2251.method_9637().method_31710(color)
                .method_9629(hardness, Math.max(hardness, 3.0F)).method_9626(sound);
    }

    /**
     * The type string is passed unchanged to DecorBlockItem, while name alone forms the id.
     */
    private static class_2248 block(String name, String type,
                                    Function<class_5321<class_2248>, class_2248> factory) {
        class_2960 id = class_2960.method_60655("minigamesarcade", name);
        class_5321<class_2248> key = class_5321.method_29179(class_7924.field_41254, id);
        // The factory receives the freshly built key and its result is registered under it; the
        // block comes first because the DecorBlockItem below wraps it.
        class_2248 block = class_2378.method_39197(class_7923.field_41175, key, factory.apply(key));
        // The item reuses the same id in the item registry, so each block and its item share a
        // name.
        class_1792 item = class_2378.method_39197(class_7923.field_41178,
                class_5321.method_29179(class_7924.field_41197, id),
                new DecorBlockItem(block, new class_1792.class_1793(), type));
        // TAB is declared above every caller, so it is already non-null when field initializers
        // reach here; appending in call order is what fixes the decor order in the creative tab.
        TAB.add(item);
        return block;
    }

    /**
     * Same namespace as block(), but only an item built from the given settings is registered.
     */
    private static class_1792 item(String name, class_1792.class_1793 settings) {
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197,
                class_2960.method_60655("minigamesarcade", name));
        class_1792 item = class_2378.method_39197(class_7923.field_41178, key, new class_1792(settings));
        TAB.add(item);
        return item;
    }

    /**
     * Only static state lives here, so the constructor is private.
     */
    private ModDecor() {
    }

    /** No-op: referencing this class initializes (and registers) the fields above. */
    public static void register() {
    }
}
