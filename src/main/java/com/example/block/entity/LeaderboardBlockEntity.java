package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.block.LeaderboardBlock;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

/** Arcade leaderboard wall tile. Boards live in the block entity and ride the update packet to the
 *  client. The controller tile (bottom-left of its wall rectangle) runs the tick that pulls the
 *  current boards; the other tiles are passive. Tiles of one wall share the games/rows/scope/theme/cycle
 *  config so the whole wall repaints together. */
public class LeaderboardBlockEntity extends CompatBlockEntity {
    /** One board: the game and its top scores. */
    public record Board(String game, List<ScoreEntry> entries) {}

    /** A recent position change: where the entry moved from, and when. */
    public record Move(int from, long atMs) {}

    private final List<Board> boards = new ArrayList<>();
    private int seenVersion = -1;
    /** Day the last tick's standings were pulled for; a new day forces a re-read. */
    private long seenDay = -1L;
    /** Controller block of the wall group this tile belongs to (its bottom-left). Null until the wall
     *  is first discovered. Drawn boards ride only the controller BE. */
    @Nullable private class_2338 controller;
    /** Wall footprint in blocks (1x1 = single screen). */
    private int wallW = 1;
    private int wallH = 1;
    /** Comma-separated game ids to show. Empty (the default) means all games. */
    private String games = "";
    /** How many rows each board panel shows (one of {@link ArcadeEconomy#LEADERBOARD_ROW_OPTIONS}); 0 = auto-fit. */
    private int rows;
    /** Leaderboard scope (0-2); 2 is the daily challenge. */
    private int scope;
    /** Visual theme index (0-4). */
    private int theme;
    /** Board scroll speed (one of {@link ArcadeEconomy#LEADERBOARD_CYCLE_OPTIONS}). */
    private int cycle = 5;
    private long configStamp;
    /** Player who owns the wall. */
    @Nullable private UUID owner;
    /** Recent rank changes: "GAME|NAME" → {@link Move}. Captured on the client when fresh boards
     *  arrive. Client state, never persisted. */
    private final Map<String, Move> moves = new HashMap<>();
    /** The board that last saw a score change, reported until {@link #focusUntilMs}. */
    private String focusGame = "";
    private long focusUntilMs;

    public LeaderboardBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.LEADERBOARD, pos, state);
    }

    public List<Board> boards() {
        return boards;
    }

    /** Whether this tile is its wall's controller. */
    public boolean isController() {
        // A tile that has not been grouped yet acts as its own single-tile controller.
        return controller == null || controller.equals(field_11867);
    }

    public class_2338 controllerPos() {
        return controller == null ? field_11867 : controller;
    }

    public int wallW() {
        return wallW;
    }

    public int wallH() {
        return wallH;
    }

    public String games() {
        return games;
    }

    /** The selected game ids, split out of the comma-separated field. Empty when showing all games. */
    public List<String> selectedGames() {
        List<String> out = new ArrayList<>();
        if (!games.isEmpty()) {
            // Empty pieces are skipped, so "a,,b" gives [a, b] and "" gives an empty list.
            for (String g : games.split(",")) {
                if (!g.isEmpty()) {
                    out.add(g);
                }
            }
        }
        return out;
    }

    public int rows() {
        return rows;
    }

    public int scope() {
        return scope;
    }

    public int theme() {
        return theme;
    }

    public int cycle() {
        return cycle;
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        method_5431();
    }

    public Map<String, Move> moves() {
        return moves;
    }

    public String focusGame() {
        // Focus expires by wall clock, not by ticks, so it lapses even when no new boards arrive.
        return System.currentTimeMillis() < focusUntilMs ? focusGame : "";
    }

    /** Every configurable board id: the registered games first, then the extra arcade titles. */
    public static List<String> gameIds() {
        // Registered games come first in enum order, then the extra titles. This order is the
        // default board order on an unfiltered wall.
        List<String> ids = new ArrayList<>();
        for (ArcadeGame g : ArcadeGame.values()) {
            ids.add(g.id());
        }
        ids.add("skee_ball");
        ids.add("pinball");
        ids.add("plinko");
        ids.add("hoop_shot");
        ids.add("bowling");
        ids.add("dance_dash");
        ids.add("air_hockey");
        ids.add("silverfish_smash");
        ids.add("pig_rush");
        ids.add("pig_rush_lava");
        return ids;
    }

    /** Server entry point for config packets: validates the values (known ids, allow-listed
     *  numbers), then writes them to every tile of the wall. */
    public static void applyConfig(class_3218 level, class_2338 anyPos,
            String games, int rows, int scope, int theme, int cycle) {
        if (!(level.method_8321(anyPos) instanceof LeaderboardBlockEntity be)) {
            return;
        }
        List<String> known = gameIds();
        Set<String> picked = new LinkedHashSet<>();
        // Unknown ids are dropped, and duplicates collapse in first-seen order. For example,
        // "skee_ball,bogus,skee_ball" becomes "skee_ball". If nothing matches, the result is "",
        // which means all games.
        for (String g : games.split(",")) {
            if (known.contains(g)) {
                picked.add(g);
            }
        }
        String cleanGames = String.join(",", picked);
        int cleanRows = contains(ArcadeEconomy.LEADERBOARD_ROW_OPTIONS, rows) ? rows : 0;
        // Scope is clamped into 0-2. Theme wraps instead of clamping: -1 becomes 4 and 7 becomes
        // 2. Rows and cycle fall back to 0 (auto-fit) and 5 when the value is not an allowed
        // option.
        int cleanScope = Math.max(0, Math.min(2, scope));
        int cleanTheme = Math.floorMod(theme, 5);
        int cleanCycle = contains(ArcadeEconomy.LEADERBOARD_CYCLE_OPTIONS, cycle) ? cycle : 5;
        // The stamp is floored at 1 so a configured wall always beats tiles still at the default
        // stamp of 0 when recomputeWall picks the newest config.
        long stamp = Math.max(1L, level.method_8510());
        // Members come from the tile at anyPos, so the config reaches every tile of that tile's
        // rectangle.
        for (class_2338 p : be.members()) {
            if (level.method_8321(p) instanceof LeaderboardBlockEntity m) {
                m.games = cleanGames;
                m.rows = cleanRows;
                m.scope = cleanScope;
                m.theme = cleanTheme;
                m.cycle = cleanCycle;
                m.configStamp = stamp;
                m.seenVersion = -1; // scope/game-filter changes the top query
                m.sync();
            }
        }
    }

    private static boolean contains(int[] options, int v) {
        for (int o : options) {
            if (o == v) {
                return true;
            }
        }
        return false;
    }

    /** Every block tile in this wall, laid out from the controller along this tile's facing axis. */
    public List<class_2338> members() {
        List<class_2338> out = new ArrayList<>();
        class_2338 c = controllerPos();
        // A state without the facing property falls back to field_11043.
        class_2350 facing = method_11010().method_28498(LeaderboardBlock.field_11177)
                ? method_11010().method_11654(LeaderboardBlock.field_11177) : class_2350.field_11043;
        class_2350 right = facing.method_10160();
        // Use this tile's footprint unless the controller's block entity is available.
        int w = wallW;
        int h = wallH;
        // The controller's footprint wins, since this tile's copy may be stale until the next
        // regroup.
        if (field_11863 != null && field_11863.method_8321(c) instanceof LeaderboardBlockEntity ctrl) {
            w = ctrl.wallW;
            h = ctrl.wallH;
        }
        for (int v = 0; v < h; v++) {
            for (int u = 0; u < w; u++) {
                // u steps along the right axis from the controller, and v stacks rows on top of
                // it, matching its bottom-left placement.
                out.add(c.method_10079(right, u).method_10086(v));
            }
        }
        return out;
    }

    private void sync() {
        method_5431();
        if (field_11863 != null) {
            class_2680 state = method_11010();
            field_11863.method_8413(field_11867, state, state, 2);
        }
    }

    // ------------------------------------------------------------- wall grouping

    /** Whether {@code pos} holds a leaderboard tile with the given facing. */
    private static boolean sameWall(class_1937 level, class_2338 pos, class_2350 facing) {
        class_2680 s = level.method_8320(pos);
        return s.method_26204() instanceof LeaderboardBlock && s.method_11654(LeaderboardBlock.field_11177) == facing;
    }

    /** Discovers the wall containing {@code start} by flood fill and splits it into greedy
     *  rectangles. Every tile of a rectangle is pointed at that rectangle's bottom-left tile as
     *  controller and takes the newest config found among its tiles. */
    public static void recomputeWall(class_3218 level, class_2338 start) {
        class_2680 startState = level.method_8320(start);
        if (!(startState.method_26204() instanceof LeaderboardBlock)) {
            return;
        }
        class_2350 facing = startState.method_11654(LeaderboardBlock.field_11177);
        class_2350 right = facing.method_10160();

        // Flood fill (cap prevents a pathological megawall from eating the server).
        Set<class_2338> group = new HashSet<>();
        Deque<class_2338> open = new ArrayDeque<>();
        open.add(start);
        group.add(start);
        // The size is checked once per polled tile, and one poll can add up to four neighbours, so
        // a group can reach 1027 tiles. Tiles 64 or more blocks above or below the start are never
        // joined.
        while (!open.isEmpty() && group.size() < 1024) {
            class_2338 p = open.poll();
            // Only neighbours in the wall's plane count: up, down, right and left. Diagonal tiles
            // and tiles with another facing start walls of their own.
            for (class_2338 n : new class_2338[] {p.method_10084(), p.method_10074(), p.method_10093(right),
                    p.method_10093(right.method_10153())}) {
                if (!group.contains(n) && Math.abs(n.method_10264() - start.method_10264()) < 64
                        && sameWall(level, n, facing)) {
                    group.add(n);
                    open.add(n);
                }
            }
        }

        // Grid coordinates of every tile and the group's bounding box.
        int minU = Integer.MAX_VALUE;
        int minV = Integer.MAX_VALUE;
        int maxU = Integer.MIN_VALUE;
        int maxV = Integer.MIN_VALUE;
        Map<Long, class_2338> cells = new HashMap<>();
        for (class_2338 p : group) {
            int u = uOf(p, start, right);
            // v is the height relative to the start tile, so it can be negative.
            int v = p.method_10264() - start.method_10264();
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
            cells.put(key(u, v), p);
        }
        int gw = maxU - minU + 1;
        int gh = maxV - minV + 1;
        boolean[][] filled = new boolean[gw][gh];
        for (Map.Entry<Long, class_2338> e : cells.entrySet()) {
            // u comes back through the arithmetic shift with its sign. v comes from the low 32
            // bits read as a signed int, so a v of -1 stored as 0xFFFFFFFF reads back as -1.
            int u = (int) (e.getKey() >> 32);
            int v = e.getKey().intValue();
            filled[u - minU][v - minV] = true;
        }

        // Greedy rectangle decomposition: repeatedly take the largest rectangle of present, unused
        // tiles (by block count, capped at maxW x maxH) and make it a wall of its own.
        boolean[][] used = new boolean[gw][gh];
        int maxW = 16;
        int maxH = 12;
        // Each pass marks at least one filled tile as used, so the loop ends once every tile
        // belongs to a rectangle.
        while (true) {
            int bestArea = 0;
            int bu = 0;
            int bv = 0;
            int bw = 0;
            int bh = 0;
            // The scan goes bottom row first, then left to right. Because the comparison is a
            // strict ">", ties in area keep the lowest, leftmost rectangle.
            for (int v0 = 0; v0 < gh; v0++) {
                for (int u0 = 0; u0 < gw; u0++) {
                    if (!filled[u0][v0] || used[u0][v0]) {
                        continue;
                    }
                    // Extend rightward as long as tiles exist, then upward keeping the run width.
                    int width = Integer.MAX_VALUE;
                    for (int h = 1; h <= maxH && v0 + h - 1 < gh; h++) {
                        int v = v0 + h - 1;
                        int run = 0;
                        while (u0 + run < gw && run < maxW && filled[u0 + run][v] && !used[u0 + run][v]) {
                            run++;
                        }
                        // Growth stops at the first row whose start cell is missing or already
                        // used, so a rectangle never spans a gap.
                        if (run == 0) {
                            break;
                        }
                        width = Math.min(width, run);
                        if (width * h > bestArea) {
                            bestArea = width * h;
                            bu = u0;
                            bv = v0;
                            bw = width;
                            bh = h;
                        }
                    }
                }
            }
            if (bestArea == 0) {
                break;
            }

            // Collect this rectangle's tiles, mark them, and find the one with the newest config.
            List<LeaderboardBlockEntity> members = new ArrayList<>();
            LeaderboardBlockEntity newest = null;
            for (int v = bv; v < bv + bh; v++) {
                for (int u = bu; u < bu + bw; u++) {
                    used[u][v] = true;
                    class_2338 p = cells.get(key(u + minU, v + minV));
                    if (p != null && level.method_8321(p) instanceof LeaderboardBlockEntity be) {
                        members.add(be);
                        // Tiles that were never configured have stamp 0. On a tie, the first tile
                        // found wins, which is the bottom-left one.
                        if (newest == null || be.configStamp > newest.configStamp) {
                            newest = be;
                        }
                    }
                }
            }
            // This is never null, because (bu, bv) passed the filled check and every filled cell
            // has an entry in cells.
            class_2338 ctrl = cells.get(key(bu + minU, bv + minV)); // bottom-left of the greedy rect
            for (LeaderboardBlockEntity m : members) {
                // A tile with no controller yet counts as changed, since equals(null) is false.
                boolean changed = !ctrl.equals(m.controller) || m.wallW != bw || m.wallH != bh;
                m.controller = ctrl.method_10062();
                m.wallW = bw;
                m.wallH = bh;
                // The newest tile keeps its own config. Every other tile is overwritten with it,
                // stamp included, so the next regroup sees them as equal.
                if (newest != null && newest != m) {
                    changed |= m.configStamp != newest.configStamp;
                    m.games = newest.games;
                    m.rows = newest.rows;
                    m.scope = newest.scope;
                    m.theme = newest.theme;
                    m.cycle = newest.cycle;
                    m.configStamp = newest.configStamp;
                }
                // Only the controller carries drawn boards. Resetting seenVersion forces its next
                // tick to re-query. Other tiles drop any boards they held from an earlier
                // grouping.
                if (m.field_11867.equals(ctrl)) {
                    m.seenVersion = -1; // fresh top query for the controller
                } else if (!m.boards.isEmpty()) {
                    m.boards.clear();
                    changed = true;
                }
                if (changed) {
                    m.sync();
                }
            }
        }
    }

    /** Horizontal coordinate of a tile along the wall's right axis, relative to the start tile. */
    private static int uOf(class_2338 p, class_2338 origin, class_2350 right) {
        // The offset is projected onto the right axis's x and z components. Moving one block along
        // right gives u = 1, and moving the opposite way gives u = -1.
        return (p.method_10263() - origin.method_10263()) * right.method_10148()
                + (p.method_10260() - origin.method_10260()) * right.method_10165();
    }

    private static long key(int u, int v) {
        // Packs u into the high 32 bits and v into the low 32. Masking v keeps a negative v from
        // sign-extending over u.
        return ((long) u << 32) | (v & 0xFFFFFFFFL);
    }

    // ------------------------------------------------------------- the wall's controller

    public static void serverTick(class_1937 level, class_2338 pos, class_2680 state, LeaderboardBlockEntity be) {
        // This runs on one tick in 20 per tile. The packed position offsets the phase so walls
        // don't all query on the same tick.
        if (!(level instanceof class_3218 server) || (level.method_8510() + pos.method_10063()) % 20 != 0) {
            return;
        }
        if (!be.isController()) {
            return;
        }
        int version = ArcadeGlobalScoresSavedData.version();
        long day = ArcadeDailySavedData.today();
        // A seenVersion of -1, set after config changes and regrouping, never matches, which
        // forces a rebuild.
        if (version == be.seenVersion && day == be.seenDay) {
            return; // nothing changed anywhere → the synced boards stay current
        }
        be.seenVersion = version;
        be.seenDay = day;

        ArcadeGlobalScoresSavedData data = ArcadeGlobalScoresSavedData.get(server.method_8503());
        String dim = level.method_27983().method_29177().toString();
        List<String> ids = be.selectedGames();
        if (ids.isEmpty()) {
            ids = new ArrayList<>(gameIds());
            // The daily scope's headline board is the day's challenge; bubble it to the front.
            if (be.scope == ArcadeGlobalScoresSavedData.SCOPE_DAILY) {
                String daily = ArcadeDailySavedData.challenge(server.method_8503()).game().id();
                // This removes by value, not by index, so the challenge game is moved to the front
                // rather than duplicated.
                ids.remove(daily);
                ids.add(0, daily);
            }
        }
        be.boards.clear();
        for (String id : ids) {
            // Standings are read per dimension, so the same game shows different tops in different
            // dimensions.
            be.boards.add(new Board(id, data.top(be.scope, id, dim)));
        }
        be.sync();
    }

    // ------------------------------------------------------------- persistence (client-synced)

    private String encode() {
        StringBuilder b = new StringBuilder();
        for (Board board : boards) {
            if (b.length() > 0) {
                b.append('\n');
            }
            b.append(board.game()).append('|');
            for (int i = 0; i < board.entries().size(); i++) {
                ScoreEntry e = board.entries().get(i);
                if (i > 0) {
                    b.append(';');
                }
                // ':' and ';' are the entry delimiters, so they are stripped from names, and a
                // name loses them on the client. The format is "game|name:score;name:score", one
                // board per line.
                b.append(e.name().replace(":", "").replace(";", "")).append(':').append(e.score());
            }
        }
        return b.toString();
    }

    private void decode(String s) {
        // Snapshot the previous standings so freshly arrived boards can be diffed against them.
        Map<String, Map<String, Integer>> before = new HashMap<>();
        Map<String, Integer> beforeScores = new HashMap<>();
        for (Board board : boards) {
            Map<String, Integer> ranks = new HashMap<>();
            for (int i = 0; i < board.entries().size(); i++) {
                ranks.put(board.entries().get(i).name(), i);
                beforeScores.put(board.game() + "|" + board.entries().get(i).name(),
                        board.entries().get(i).score());
            }
            before.put(board.game(), ranks);
        }
        boards.clear();
        if (!s.isEmpty()) {
            for (String line : s.split("\n")) {
                int bar = line.indexOf('|');
                // A line needs a non-empty game id before its '|'. Lines without one are dropped.
                if (bar > 0) {
                    List<ScoreEntry> entries = new ArrayList<>();
                    String rest = line.substring(bar + 1);
                    if (!rest.isEmpty()) {
                        for (String part : rest.split(";")) {
                            // Splitting at the last ':' keeps the score as the final field. A
                            // colon at index 0 (an empty name) skips the entry.
                            int colon = part.lastIndexOf(':');
                            if (colon > 0) {
                                try {
                                    entries.add(new ScoreEntry(part.substring(0, colon),
                                            Integer.parseInt(part.substring(colon + 1))));
                                } catch (NumberFormatException ignored) {
                                    // skip a malformed entry rather than losing the whole board
                                }
                            }
                        }
                    }
                    boards.add(new Board(line.substring(0, bar), entries));
                }
            }
        }
        // Client only: record names that moved up, or whose score changed while holding their rank,
        // and focus the board they are on. Moves older than 8 seconds are dropped.
        if (field_11863 != null && field_11863.method_8608()) {
            long now = System.currentTimeMillis();
            // Moves older than 8000 ms are pruned on each arrival of fresh boards.
            moves.values().removeIf(m -> now - m.atMs() > 8000);
            for (Board board : boards) {
                Map<String, Integer> old = before.get(board.game());
                // A board that is new or was previously empty animates nothing. This avoids
                // flagging every row as a move on first load.
                if (old == null || old.isEmpty()) {
                    continue; // first data for this board: nothing to animate
                }
                for (int i = 0; i < board.entries().size(); i++) {
                    String name = board.entries().get(i).name();
                    Integer was = old.get(name);
                    // A name missing from the old standings counts as improved and is recorded
                    // with from = -1.
                    boolean improved = was == null || was > i;
                    Integer oldScore = beforeScores.get(board.game() + "|" + name);
                    // Same rank, new number: score changed without a placement change.
                    boolean scoreChanged = was != null && was == i && oldScore != null
                            && oldScore != board.entries().get(i).score();
                    if (improved || scoreChanged) {
                        moves.put(board.game() + "|" + name,
                                new Move(was == null ? -1 : was, now));
                        focusGame = board.game();
                        // The focus lasts 6000 ms. focusGame() returns "" once it has passed.
                        focusUntilMs = now + 6000;
                    }
                }
            }
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Decoding runs before the wall fields are read. With no level attached yet, no moves are
        // recorded during load.
        decode(input.getStringOr("boards", ""));
        // Long.MIN_VALUE marks an absent controller, matching saveAdditional, which skips "ctrl"
        // when the controller is null.
        long ctrl = input.getLongOr("ctrl", Long.MIN_VALUE);
        controller = ctrl == Long.MIN_VALUE ? null : class_2338.method_10092(ctrl);
        // Footprints are floored at 1 so members() always yields at least the controller itself.
        wallW = Math.max(1, input.getIntOr("wall_w", 1));
        wallH = Math.max(1, input.getIntOr("wall_h", 1));
        games = input.getStringOr("games", "");
        rows = input.getIntOr("rows", 0);
        scope = input.getIntOr("scope", 0);
        theme = input.getIntOr("theme", 0);
        cycle = input.getIntOr("cycle", 5);
        configStamp = input.getLongOr("cfg_stamp", 0L);
        String o = input.getStringOr("owner", "");
        try {
            // A malformed owner string loads as no owner instead of failing the whole load.
            owner = o.isEmpty() ? null : UUID.fromString(o);
        } catch (IllegalArgumentException ignored) {
            owner = null;
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("boards", encode());
        if (controller != null) {
            output.putLong("ctrl", controller.method_10063());
        }
        output.putInt("wall_w", wallW);
        output.putInt("wall_h", wallH);
        output.putString("games", games);
        output.putInt("rows", rows);
        output.putInt("scope", scope);
        output.putInt("theme", theme);
        output.putInt("cycle", cycle);
        output.putLong("cfg_stamp", configStamp);
        if (owner != null) {
            output.putString("owner", owner.toString());
        }
    }

    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return method_58692(registries);
    }
}
