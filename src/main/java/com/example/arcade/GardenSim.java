/*
 * Simulates one Garden Defense level as a deterministic state machine. apply takes packed player
 * actions, and step advances one 50 ms tick over defenders on a 5×9 grid, mobs walking left along
 * rows, shots, falling sun orbs and row carts. Each step runs in a fixed order: purge what died,
 * tick recharge, run waves, drop a sky orb, act defenders, move shots, act mobs, roll carts, age
 * orbs, then check win and timeout. All chance comes from rand on a seeded 64-bit state, so every
 * rand call and its order must match between the client run and replay. replay rebuilds a run from
 * its seed and [tick, code] list and accepts it only if every action is allowed and the end tick
 * agrees.
 */
package com.example.arcade;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

/**
 * Garden Defense: cards, mobs, levels and waves of the lane defence game, stepped at 20 Hz on the client and
 * replayed from the recorded actions on the server. Seeded own PRNG and float arithmetic only, so both agree.
 */
public final class GardenSim {
    // ── Content ──
    public static final int LEVEL_COUNT = 10;
    /**
     * MAX_TICKS of 24000 at 20 ticks a second is a 20-minute limit, after which step marks an
     * unwon run lost; MAX_ACTIONS caps the pairs replay accepts.
     */
    public static final int ROWS = 5, COLS = 9, MAX_TICKS = 24000, MAX_ACTIONS = 3000;
    /**
     * Seconds per tick; every timer kept in seconds is lowered by this each step.
     */
    private static final float DT = 0.05f;
    /** Sun in one orb. */
    private static final int SUN = 25;

    /**
     * A card's index is the type number used by COST, RECHARGE, DEF_HP and the switch in defender,
     * and it is the bit that card takes in a loadout mask.
     */
    public static final String[] CARD_IDS = {"archer", "glowstone", "cobblestone", "snow_golem", "amethyst",
            "campfire", "tnt", "frog", "piston"};
    /** Sun price per card. */
    public static final int[] COST = {100, 50, 50, 175, 150, 100, 150, 150, 125};
    /** Card recharge in ticks. */
    private static final int[] RECHARGE = {150, 150, 600, 150, 200, 150, 1000, 150, 400};
    /**
     * Starting and maximum health per card type; type 6 has 1, as it removes itself when its fuse
     * ends.
     */
    private static final float[] DEF_HP = {6, 6, 72, 6, 6, 10, 1, 6, 30};

    /**
     * A mob's index is its type in the tables below; types 7 and up count as bosses.
     */
    public static final String[] MOB_IDS = {"zombie", "baby_zombie", "armored_zombie", "creeper", "skeleton",
            "phantom", "enderman", "ravager", "giant", "warden"};
    /**
     * Score for a kill, one tenth of it paid in kill coins, and the price a wave pays from its
     * budget.
     */
    public static final int[] MOB_POINTS = {10, 10, 25, 20, 20, 20, 30, 250, 400, 750};
    private static final float[] MOB_HP = {10, 6, 10, 8, 8, 7, 14, 80, 140, 200};
    /** Walk speed in px per tick. */
    private static final float[] MOB_SPEED = {0.25f, 0.45f, 0.25f, 0.3f, 0.25f, 0.5f, 0.3f, 0.3f, 0.18f, 0.15f};
    /** Damage per second to the defender a mob stands at. */
    private static final float[] MOB_BITE = {1, 1, 1, 0, 1, 0, 2, 8, 30, 4};

    /** A level: wave count, bosses of the final wave, newly met mob and the card its first win puts on sale. */
    public record Level(String id, int waves, int[] bosses, int intro, int unlockCard) {
    }

    /**
     * An intro of -1 adds no new mob to the wave pool, and an unlockCard of -1 unlocks nothing.
     * Every listed intro is below 7, so bosses appear only through a level's bosses array.
     */
    public static final Level[] LEVELS = {
            new Level("front_yard", 3, new int[0], 0, 6),
            new Level("vegetable_patch", 4, new int[0], 1, 3),
            new Level("orchard", 4, new int[0], 2, 5),
            new Level("riverbank", 5, new int[0], 4, 4),
            new Level("dusk_meadow", 5, new int[] {7}, 3, 7),
            new Level("sunset_farm", 5, new int[0], 6, 8),
            new Level("twilight_grove", 6, new int[0], 5, -1),
            new Level("moonlit_garden", 6, new int[] {8}, -1, -1),
            new Level("midnight_orchard", 6, new int[] {7, 8}, -1, -1),
            new Level("deep_dark", 7, new int[] {9}, -1, -1),
    };

    public static boolean isBoss(int mob) {
        return mob >= 7;
    }

    /** The card ids of a loadout mask, ascending: one hand slot each. */
    public static int[] cardsOf(int loadoutMask) {
        // Example: mask 0b101 gives {0, 2}; only bits 0..8 can select a card.
        return IntStream.range(0, CARD_IDS.length).filter(c -> (loadoutMask & (1 << c)) != 0).toArray();
    }

    // ── Action codes ──
    public static int plant(int slot, int row, int col) {
        // Bit layout: op from bit 24, slot in bits 8..15, row in 4..7, col in 0..3; plant(1, 2, 3)
        // is 0x01000123. apply re-encodes these to refuse codes with stray bits.
        return 1 << 24 | slot << 8 | row << 4 | col;
    }

    public static int shovel(int row, int col) {
        return 2 << 24 | row << 4 | col;
    }

    public static int collect(int orbId) {
        // The orb id fills the low 24 bits; ids come from nextOrb.
        return 3 << 24 | orbId;
    }

    // ── Scoring ──
    private static final int WAVE_POINTS = 100, CART_POINTS = 50;

    /** Mob points a wave spends (waves are 1-based); the final wave is half again bigger. */
    private static int budget(int level, int wave) {
        // Example: level 3 wave 3 gives (2 + 3 + 4 + 3) × 10 = 120, and level 0 wave 1 gives 20.
        int b = (2 + level + 2 * (wave - 1) + level * (wave - 1) / 2) * 10;
        // The final wave of level 3 (wave 5) would be 190, so it becomes 285 after the integer × 3
        // / 2.
        return wave == LEVELS[level].waves() ? b * 3 / 2 : b;
    }

    private static int winPoints(int level) {
        return 500 + 100 * level;
    }

    /** The best score a level can give: every mob, wave, the win and all carts left. */
    public static int scoreCap(int level) {
        // A wave's queue only buys mobs whose points still fit the remaining budget, so kills of
        // queued mobs can't exceed the summed budgets; bosses come on top.
        Level lv = LEVELS[level];
        int cap = winPoints(level) + ROWS * CART_POINTS + lv.waves() * WAVE_POINTS;
        for (int w = 1; w <= lv.waves(); w++) {
            cap += budget(level, w);
        }
        for (int boss : lv.bosses()) {
            // Type 8 is counted together with one type 1 mob, the one mob() spawns when it first
            // drops below half health.
            cap += MOB_POINTS[boss] + (boss == 8 ? MOB_POINTS[1] : 0);
        }
        return cap;
    }

    /** The outcome of a replayed run; coins are split by source (the manager halves the win coins on replays). */
    public record Result(boolean valid, String reason, int ticks, int score, boolean won, int wavesCleared,
                         int killCoins, int waveCoins, int sunCoins, int winCoins) {
        /**
         * A refused run carries no ticks, score or coins.
         */
        static Result invalid(String reason) {
            return new Result(false, reason, 0, 0, false, 0, 0, 0, 0, 0);
        }
    }

    /** Runs a level from its seed with the recorded [tick, code] pairs, each applied before the step of that tick. */
    public static Result replay(int level, long seed, int[] cards, int[] actions, int endTick) {
        if (level < 0 || level >= LEVEL_COUNT || cards.length == 0) {
            return Result.invalid("bad level or loadout");
        }
        // Actions are flat pairs, so an odd length can't be split into [tick, code].
        if (actions == null || actions.length % 2 != 0 || actions.length > 2 * MAX_ACTIONS) {
            return Result.invalid("bad action list");
        }
        if (endTick < 0 || endTick > MAX_TICKS) {
            return Result.invalid("bad end tick " + endTick);
        }
        // A fresh instance has recordEvents false, so the replay queues no events.
        GardenSim sim = new GardenSim(level, seed, cards);
        int i = 0;
        while (true) {
            // Only pairs stamped with the current tick are applied, before that tick's step. Pairs
            // must come in non-decreasing tick order, since one with an earlier tick is never
            // matched and stops this loop short.
            for (; i < actions.length && actions[i] == sim.tick; i += 2) {
                if (!sim.apply(actions[i + 1])) {
                    return Result.invalid("action " + actions[i + 1] + " refused at tick " + sim.tick);
                }
            }
            // Tested after applying, so actions at the final tick still count; the loop ends at
            // endTick or when the game is won or lost.
            if (sim.tick >= endTick || sim.over()) {
                break;
            }
            sim.step();
        }
        // Leftover pairs were out of order or stamped after the run ended.
        if (i < actions.length) {
            return Result.invalid("action out of order or after the end at tick " + actions[i]);
        }
        // A finished game must claim the tick that step recorded on its win or loss; an unfinished
        // one must stop exactly at the claimed tick.
        if (sim.over() ? sim.endTick != endTick : sim.tick != endTick) {
            return Result.invalid("end tick " + endTick + " does not match " + sim.tick);
        }
        // One sun coin per 100 sun gathered, which is four orbs of 25; win coins grow by 10 per
        // level index.
        return new Result(true, "", sim.tick, sim.score, sim.won, sim.wavesCleared, sim.killCoins,
                sim.waveCoins, sim.sunCollected / 100, sim.won ? 20 + 10 * level : 0);
    }

    // ── Game objects ──
    /** A planted defender; {@code t} and {@code t2} are its per-card timers in seconds. */
    public static final class Def {
        /**
         * age counts the steps the defender has lived; flash is set to 0.1 on each bite and
         * lowered by DT each step.
         */
        public int type, row, col, age;
        public float hp, max, t, t2, flash;

        /**
         * Columns start at x 26 and are 27 px wide, so this is the column's centre: 39.5 for
         * column 0 and 255.5 for column 8.
         */
        public float x() {
            return 26 + 27 * col + 13.5f;
        }
    }

    /** A mob walking in from the right; x is where its feet are. */
    public static final class Mob {
        public int type, row, age;
        /**
         * px holds x from before this tick's move; fuse -1 means unlit; slow, tp, knock and timer
         * are seconds counted down each step.
         */
        public float x, px, hp, max, armor, maxArmor, fuse = -1, slow, tp, knock, flash;
        public boolean dead, eating, aiming;
        float timer;
        /**
         * Set once type 8 has spawned its extra mob, so the spawn happens only once.
         */
        boolean thrown;
    }

    /** A projectile: kinds 0 arrow, 1 snowball, 2 amethyst shard, 3 skeleton arrow, 4 fire arrow. */
    public static final class Shot {
        /**
         * vx is in px per tick; a negative vx marks a mob's arrow flying at defenders.
         */
        public int kind, row;
        public float x, px, vx;
        public boolean dead;
        /**
         * Mobs this shot already struck, so a piercing kind 2 shard damages each mob only once.
         */
        final List<Mob> hit = new ArrayList<>();
    }

    /** A sun orb waiting to be clicked; age in seconds. */
    public static final class Orb {
        public int id;
        public float x, y, px, py, age;
        /**
         * The y the orb falls to before it stops.
         */
        float ty;
    }

    /** Something for the client to show or play; queued only when {@code recordEvents}. */
    public record Event(int type, int a, float x, float y) {
    }

    // ── State ──
    public final int level;
    public final Level lv;
    /**
     * Play opens with 150 sun and the first wave at tick 400, 20 s in.
     */
    public int tick, endTick, sun = 150, score, kills, wave, wavesCleared, nextWaveTick = 400;
    public boolean waveActive, recordEvents, won, lost;
    public final int[] slots, recharge;
    public final Def[][] grid = new Def[ROWS][COLS];
    public final List<Def> defs = new ArrayList<>();
    public final List<Mob> mobs = new ArrayList<>();
    public final List<Shot> shots = new ArrayList<>();
    public final List<Orb> orbs = new ArrayList<>();
    public final List<Event> events = new ArrayList<>();
    /**
     * One cart per row, each usable once.
     */
    public final boolean[] cartReady = {true, true, true, true, true};
    /**
     * A cartX of -1 means no cart is rolling in that row.
     */
    public final float[] cartX = {-1, -1, -1, -1, -1}, cartPx = {-1, -1, -1, -1, -1};
    /**
     * Coin tallies are kept apart by source for Result.
     */
    int killCoins, waveCoins, sunCollected;
    private long rng;
    /**
     * Orb ids start at 1; the first sky orb falls at tick 120.
     */
    private int nextOrb = 1, nextSky = 120;
    /** The current wave's spawns, {tick, mob, row} each, and how many have come. */
    private final List<int[]> queue = new ArrayList<>();
    /**
     * Index of the next queue entry to spawn.
     */
    private int spawned;

    public GardenSim(int level, long seed, int[] cards) {
        this.level = level;
        this.lv = LEVELS[level];
        this.rng = seed;
        // Cloned so later changes to the caller's array don't alter the hand; recharge starts at
        // 0, so every slot is ready at once.
        this.slots = cards.clone();
        this.recharge = new int[cards.length];
    }

    /**
     * SplitMix64: the state moves by a fixed odd increment, and the mixed 64 bits keep their top
     * 31, taken modulo bound. bound must be positive. Each call advances the state.
     */
    private int rand(int bound) {
        long z = rng += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return (int) (((z ^ (z >>> 31)) >>> 33) % bound);
    }

    private static float rowY(int row) {
        // Rows are 28 px apart from y 32; this is a row's centre, 46 for row 0 up to 158 for row
        // 4.
        return 32 + row * 28 + 14;
    }

    private void event(int type, int a, float x, float y) {
        // Off for replays, so the list only grows when a client shows the run.
        if (recordEvents) {
            events.add(new Event(type, a, x, y));
        }
    }

    public boolean over() {
        return won || lost;
    }

    public float rechargeFrac(int slot) {
        // 1 right after planting from that slot, 0 when the slot is ready.
        return recharge[slot] / (float) RECHARGE[slots[slot]];
    }

    /** Level progress 0..1 for the wave meter. */
    public float progress() {
        float part = 0;
        if (waveActive && !queue.isEmpty()) {
            // part is the share of the wave's queue that has spawned and died; with 10 queued, 4
            // spawned and 1 alive it is 0.3.
            part = StrictMath.max(0, spawned - mobs.stream().filter(m -> !m.dead).count()) / (float) queue.size();
        }
        // Example: 1 of 3 waves cleared plus 0.3 gives 1.3 / 3 ≈ 0.43.
        return StrictMath.min(1f, (wavesCleared + part) / lv.waves());
    }

    // ── Actions ──
    /** Applies one player action; false when it is not allowed now (the replay then refuses the run). */
    public boolean apply(int code) {
        // Every field is decoded whatever the op; which ones count depends on the op below.
        int op = code >>> 24, slot = code >> 8 & 0xFF, row = code >> 4 & 0xF, col = code & 0xF;
        if (over()) {
            return false;
        }
        if (op == 3) {
            // The orb is looked up by id among those still present; a missing or expired id
            // refuses the action.
            Orb orb = orbs.stream().filter(o -> o.id == (code & 0xFFFFFF)).findFirst().orElse(null);
            if (orb == null) {
                return false;
            }
            orbs.remove(orb);
            // Sun stops at 9990, while sunCollected counts the full 25 for coins.
            sun = StrictMath.min(9990, sun + SUN);
            sunCollected += SUN;
            event(19, SUN, orb.x, orb.y);
            return true;
        }
        // Row and col are 4 bits, so up to 15, and must fall on the grid.
        if (row >= ROWS || col >= COLS) {
            return false;
        }
        Def at = grid[row][col];
        // Shovelling needs the exact shovel code and an occupied cell; kill frees the cell now,
        // and the list entry goes at the next step.
        if (op == 2 && code == shovel(row, col) && at != null) {
            kill(at);
            event(2, at.type, at.x(), rowY(row));
            return true;
        }
        // Planting needs the exact plant code, a slot in the hand, an empty cell, a recharged slot
        // and enough sun.
        if (op != 1 || code != plant(slot, row, col) || slot >= slots.length || at != null || recharge[slot] > 0
                || sun < COST[slots[slot]]) {
            return false;
        }
        Def d = new Def();
        d.type = slots[slot];
        d.row = row;
        d.col = col;
        d.hp = d.max = DEF_HP[d.type];
        // Type 6 explodes 1.5 s after planting, and type 1 drops its first orb after 7 s.
        d.t = d.type == 6 ? 1.5f : 0;
        d.t2 = d.type == 1 ? 7 : 0;
        grid[row][col] = d;
        defs.add(d);
        sun -= COST[d.type];
        // The recharge belongs to the slot, so only that slot waits.
        recharge[slot] = RECHARGE[d.type];
        event(1, d.type, d.x(), rowY(row));
        return true;
    }

    private void kill(Def d) {
        d.hp = 0;
        // The Def stays in defs until step removes it; loops skip it because its hp is 0.
        grid[d.row][d.col] = null;
    }

    // ── Step ──
    /** Advances the game one tick (50 ms). */
    public void step() {
        if (over()) {
            return;
        }
        // What died during the previous step is removed here, at the start of the next one.
        mobs.removeIf(m -> m.dead);
        shots.removeIf(s -> s.dead);
        defs.removeIf(d -> !(d.hp > 0));
        for (int s = 0; s < recharge.length; s++) {
            recharge[s] = StrictMath.max(0, recharge[s] - 1);
        }
        waves();
        // A sky orb comes every 180..259 ticks at x 40..259, falling from y 36 to 6 px below the
        // row's centre; rand is drawn in that order.
        if (tick >= nextSky) {
            nextSky = tick + 180 + rand(80);
            int row = rand(ROWS);
            orb(40 + rand(220), 36, rowY(row) + 6);
        }
        for (Def d : new ArrayList<>(defs)) {
            if (d.hp > 0) {
                defender(d);
            }
        }
        // Shots fired by defenders this tick also move in this same tick.
        for (Shot s : shots) {
            shot(s);
        }
        // Iterates a copy because mob() can add a mob (type 8's extra); the new mob first acts
        // next tick.
        for (Mob m : new ArrayList<>(mobs)) {
            if (!m.dead) {
                mob(m);
            }
        }
        carts();
        for (Orb o : orbs) {
            o.px = o.x;
            o.py = o.y;
            // An orb falls at most 0.8 px per tick and stops at ty.
            o.y += StrictMath.min(0.8f, StrictMath.max(0, o.ty - o.y));
            o.age += DT;
        }
        // Uncollected orbs vanish after 14 s (280 ticks).
        orbs.removeIf(o -> o.age >= 14);
        tick++;
        // Checked after tick++, so endTick equals the number of steps run; a win adds the level
        // bonus plus 50 per unused cart.
        if (!lost && !waveActive && wavesCleared == lv.waves()) {
            won = true;
            score += winPoints(level);
            for (boolean ready : cartReady) {
                score += ready ? CART_POINTS : 0;
            }
            event(20, 0, 150, 90);
        }
        // A loss already set in mob() takes priority; reaching MAX_TICKS without a win loses.
        if (!lost && tick >= MAX_TICKS && !won) {
            lost = true;
            event(21, 0, 150, 90);
        }
        if (over()) {
            endTick = tick;
        }
    }

    private void orb(float x, float y, float ty) {
        Orb o = new Orb();
        o.id = nextOrb++;
        o.x = o.px = x;
        o.y = o.py = y;
        o.ty = ty;
        orbs.add(o);
    }

    /**
     * While idle, a new wave starts once nextWaveTick arrives; while a wave is active, due queue
     * entries spawn at x 290..299.
     */
    private void waves() {
        if (!waveActive) {
            if (wave < lv.waves() && tick >= nextWaveTick) {
                startWave();
            }
            return;
        }
        while (spawned < queue.size() && queue.get(spawned)[0] <= tick) {
            int[] q = queue.get(spawned++);
            Mob m = spawn(q[1], q[2], 290 + rand(10));
            if (isBoss(m.type)) {
                event(9, m.type, m.x, rowY(m.row));
            }
        }
        // The wave ends only when every queued mob has spawned and every mob, thrown extras
        // included, is dead; the next starts 200 ticks (10 s) later.
        if (spawned == queue.size() && mobs.stream().allMatch(m -> m.dead)) {
            waveActive = false;
            wavesCleared++;
            score += WAVE_POINTS;
            waveCoins += 5;
            nextWaveTick = tick + 200;
            event(8, wave, 150, 90);
        }
    }

    private void startWave() {
        wave++;
        waveActive = true;
        boolean last = wave == lv.waves();
        // The pool holds the intro mob of every level up to this one: type 0 four times, other
        // intros twice, and nothing for -1. Level 0's pool is four type 0 mobs.
        List<Integer> pool = new ArrayList<>();
        for (int l = 0; l <= level; l++) {
            int mob = LEVELS[l].intro();
            for (int k = mob < 0 ? 0 : mob == 0 ? 4 : 2; k > 0; k--) {
                pool.add(mob);
            }
        }
        queue.clear();
        spawned = 0;
        // Random affordable mobs are bought until none fits what is left; level 0 wave 1's 20
        // points buy two type 0 mobs. Each pick draws rand twice, once for the mob and once for
        // the row.
        for (int left = budget(level, wave); ; ) {
            int points = left;
            List<Integer> fit = pool.stream().filter(mob -> MOB_POINTS[mob] <= points).toList();
            if (fit.isEmpty()) {
                break;
            }
            int mob = fit.get(rand(fit.size()));
            left -= MOB_POINTS[mob];
            queue.add(new int[] {0, mob, rand(ROWS)});
        }
        for (int b = 0; last && b < lv.bosses().length; b++) {
            // On the final wave, bosses are inserted at index 3, 7, 11 and so on, or at the end if
            // the queue is shorter.
            queue.add(StrictMath.min(queue.size(), 3 + 4 * b), new int[] {0, lv.bosses()[b], rand(ROWS)});
        }
        // Spawn times start at the current tick and are spaced 20..59 ticks apart in the final
        // wave, 60..159 in the others.
        for (int k = 0, at = tick; k < queue.size(); k++, at += last ? 20 + rand(40) : 60 + rand(100)) {
            queue.get(k)[0] = at;
        }
        // The low bits carry the wave number; 0x100 marks the final wave, and 0x200 a final wave
        // with bosses.
        event(7, wave | (last ? 0x100 : 0) | (last && lv.bosses().length > 0 ? 0x200 : 0), 150, 90);
    }

    private Mob spawn(int type, int row, float x) {
        Mob m = new Mob();
        m.type = type;
        m.row = row;
        m.x = m.px = x;
        m.hp = m.max = MOB_HP[type];
        // Only type 2 gets armor: 18 points that hurt drains before any health.
        m.armor = m.maxArmor = type == 2 ? 18 : 0;
        mobs.add(m);
        return m;
    }

    // ── Defenders ──
    private void defender(Def d) {
        d.age++;
        d.flash = StrictMath.max(0, d.flash - DT);
        float x = d.x(), y = rowY(d.row);
        switch (d.type) {
            case 0, 3, 4 -> {
                d.t = StrictMath.max(0, d.t - DT);
                // Types 0, 3 and 4 fire only at a live mob to their right in the same row, with x
                // at most 280.
                if (d.t <= 0 && mobs.stream().anyMatch(m -> !m.dead && m.row == d.row && m.x > x && m.x <= 280)) {
                    Shot s = new Shot();
                    // The shot kind is 0, 1 or 2 by card. Type 4's shard moves 4 px per tick and
                    // reloads in 2 s; the others move 5 px and reload in 1.4 s.
                    s.kind = d.type == 0 ? 0 : d.type == 3 ? 1 : 2;
                    s.row = d.row;
                    s.x = s.px = x + 8;
                    s.vx = d.type == 4 ? 4 : 5;
                    shots.add(s);
                    d.t = d.type == 4 ? 2f : 1.4f;
                    event(3, s.kind, x + 8, y - 2);
                }
            }
            case 1 -> {
                d.t = StrictMath.max(0, d.t - DT);
                d.t2 -= DT;
                // t2 counts down to the next orb, which comes every 24 s after the first.
                if (d.t2 <= 0) {
                    // x jitters by -8..8, and the orb drops 14 px.
                    orb(x + rand(17) - 8, y - 8, y + 6);
                    d.t = 2;
                    d.t2 = 24;
                }
            }
            case 6 -> {
                d.t -= DT;
                // Kills itself first, then deals 30 to each live mob within 40 px in its row or
                // the rows beside it; kind -1 goes past armor.
                if (d.t <= 0) {
                    kill(d);
                    event(6, 0, x, y);
                    for (Mob m : mobs) {
                        if (!m.dead && StrictMath.abs(m.row - d.row) <= 1 && StrictMath.abs(m.x - x) <= 40) {
                            hurt(m, 30, -1);
                        }
                    }
                }
            }
            case 7 -> {
                d.t = StrictMath.max(0, d.t - DT);
                d.t2 = StrictMath.max(0, d.t2 - DT);
                // When t is 0 it takes the nearest non-boss mob from 6 px behind to 34 px ahead
                // outright, without damage, then waits 25 s.
                Mob prey = d.t > 0 ? null : nearest(d, -6, 34, false);
                if (prey != null) {
                    killMob(prey);
                    d.t = 25;
                    d.t2 = 1.5f;
                }
            }
            case 8 -> {
                d.t = StrictMath.max(0, d.t - DT);
                d.t2 = StrictMath.max(0, d.t2 - DT);
                // When t2 is 0 it pushes the nearest non-boss mob 0..24 px ahead, skipping type 5.
                // The 0.5 s of knock at 2 px per tick moves it 20 px right, then a 5 s cooldown
                // follows.
                Mob m = d.t2 > 0 ? null : nearest(d, 0, 24, true);
                if (m != null) {
                    m.knock = 0.5f;
                    m.eating = false;
                    d.t = 2;
                    d.t2 = 5;
                    event(11, m.type, m.x, y);
                }
            }
            default -> {
            }
        }
    }

    /** The nearest non-boss mob standing from dx0 to dx1 px right of a defender. */
    private Mob nearest(Def d, float dx0, float dx1, boolean walkersOnly) {
        Mob best = null;
        for (Mob m : mobs) {
            float dx = m.x - d.x();
            // Teleporting mobs (tp above 0) and bosses are skipped; the lowest x wins.
            if (!m.dead && m.row == d.row && !isBoss(m.type) && dx >= dx0 && dx <= dx1 && m.tp <= 0
                    && !(walkersOnly && m.type == 5) && (best == null || m.x < best.x)) {
                best = m;
            }
        }
        return best;
    }

    private void shot(Shot s) {
        s.px = s.x;
        // Moves first, then tests the whole span swept from px to x, so a fast shot can't pass a
        // mob between ticks.
        s.x += s.vx;
        float y = rowY(s.row);
        // A mob arrow hits the rightmost live defender (not type 6) whose ±8 px covers its path,
        // for 1 damage, and is dropped below x 20.
        if (s.vx < 0) {
            Def target = null;
            for (Def d : defs) {
                if (d.hp > 0 && d.row == s.row && d.type != 6 && d.x() + 8 >= s.x && d.x() - 8 <= s.px
                        && (target == null || d.x() > target.x())) {
                    target = d;
                }
            }
            if (target != null) {
                s.dead = true;
                event(4, s.kind, s.x, y - 2);
                bite(target, 1);
            }
            s.dead |= s.x < 20;
            return;
        }
        for (Def d : defs) {
            // An arrow crossing the centre of a live type 5 defender in its row becomes kind 4: it
            // does double damage and clears slow.
            if (s.kind == 0 && d.type == 5 && d.hp > 0 && d.row == s.row && s.px < d.x() && d.x() <= s.x) {
                s.kind = 4;
                event(3, 4, d.x(), y - 2);
            }
        }
        for (Mob m : mobs) {
            if (s.dead) {
                break;
            }
            // Mobs are tested in list order; kind 2 keeps going after a hit, while other kinds
            // stop at the first mob.
            if (!m.dead && m.row == s.row && m.tp <= 0 && m.x - 8 <= s.x && m.x + 8 >= s.px && !s.hit.contains(m)) {
                s.hit.add(m);
                s.dead = s.kind != 2;
                event(4, s.kind, s.x, y - 2);
                hurt(m, s.kind == 4 ? 2 : 1, s.kind);
            }
        }
        // Shots are dropped past x 300.
        s.dead |= s.x > 300;
    }

    // ── Mobs ──
    private void hurt(Mob m, float damage, int kind) {
        m.flash = 0.12f;
        // Kind 1 slows for 4 s; kind 4 ends any slow.
        if (kind == 1) {
            m.slow = 4;
        } else if (kind == 4) {
            m.slow = 0;
        }
        // Armor soaks a whole hit without spilling over: 2 damage on 1 armor leaves armor 0 and hp
        // unchanged. Kind -1 skips armor.
        if (m.armor > 0 && kind >= 0) {
            m.armor -= damage;
            event(14, m.type, m.x, rowY(m.row));
            if (m.armor <= 0) {
                m.armor = 0;
                event(13, m.type, m.x, rowY(m.row));
            }
            return;
        }
        m.hp -= damage;
        if (m.hp <= 0) {
            killMob(m);
        }
    }

    /**
     * Counts the kill and its points even when no damage caused it; type 9, for example, gives 750
     * points and 75 coins.
     */
    private void killMob(Mob m) {
        m.dead = true;
        kills++;
        score += MOB_POINTS[m.type];
        killCoins += MOB_POINTS[m.type] / 10;
        event(5, m.type, m.x, rowY(m.row));
    }

    private void bite(Def d, float damage) {
        d.hp -= damage;
        d.flash = 0.1f;
        // The cell is freed as soon as hp is no longer above 0.
        if (!(d.hp > 0)) {
            kill(d);
            event(15, d.type, d.x(), rowY(d.row));
        }
    }

    /** The defender a mob at x stands against, TNT aside. */
    private Def blocker(Mob m) {
        // Scans columns left to right and returns the first defender whose centre is 0..16 px left
        // of the mob's feet; type 6 is walked over.
        for (int c = 0; c < COLS; c++) {
            Def d = grid[m.row][c];
            if (d != null && d.type != 6 && m.x - d.x() >= 0 && m.x - d.x() <= 16) {
                return d;
            }
        }
        return null;
    }

    /**
     * Cases run in order: knockback, type 8's throw, type 9's blast, a lit fuse, type 4 aiming,
     * being blocked, and last walking.
     */
    private void mob(Mob m) {
        m.px = m.x;
        m.age++;
        m.flash = StrictMath.max(0, m.flash - DT);
        m.slow = StrictMath.max(0, m.slow - DT);
        m.tp = StrictMath.max(0, m.tp - DT);
        m.timer = StrictMath.max(0, m.timer - DT);
        float y = rowY(m.row), pace = m.slow > 0 ? 0.5f : 1f;
        // While knocked back, the mob only slides right.
        if (m.knock > 0) {
            m.knock = StrictMath.max(0, m.knock - DT);
            m.x += 2f;
            return;
        }
        // Below half health, a type 8 once spawns a type 1 mob 110 px ahead of it, no nearer the
        // house than x 40.
        if (m.type == 8 && !m.thrown && m.hp < m.max / 2) {
            m.thrown = true;
            spawn(1, m.row, StrictMath.max(40, m.x - 110));
            event(22, 1, m.x, y);
        }
        if (m.type == 9 && m.timer <= 0) {
            // Every 8 s a type 9 deals 6 to each live defender up to 110 px to its left in its
            // row; the cooldown starts only when something was hit.
            List<Def> hit = defs.stream().filter(d -> d.hp > 0 && d.row == m.row && d.x() < m.x && m.x - d.x() <= 110).toList();
            if (!hit.isEmpty()) {
                m.timer = 8;
                event(16, 9, m.x, y);
                hit.forEach(d -> bite(d, 6));
            }
        }
        // A lit fuse stops the mob. After 1.2 s it dies and deals 40 to defenders within 40 px
        // across three rows; setting dead directly gives no kill or points.
        if (m.type == 3 && m.fuse >= 0) {
            m.fuse += DT;
            if (m.fuse >= 1.2f) {
                m.dead = true;
                event(6, 3, m.x, y);
                for (Def d : new ArrayList<>(defs)) {
                    if (d.hp > 0 && StrictMath.abs(d.row - m.row) <= 1 && StrictMath.abs(d.x() - m.x) <= 40) {
                        bite(d, 40);
                    }
                }
            }
            return;
        }
        if (m.type == 4) {
            // Type 4 halts and shoots while a defender (not type 6) is within 100 px to its left
            // and it stands at x 269 or less, loosing one arrow every 2 s at -4 px per tick.
            m.aiming = defs.stream().anyMatch(d -> d.hp > 0 && d.row == m.row && d.type != 6 && d.x() < m.x
                    && m.x - d.x() <= 100 && m.x <= 269);
            if (m.aiming) {
                if (m.timer <= 0) {
                    Shot s = new Shot();
                    s.kind = 3;
                    s.row = m.row;
                    s.x = s.px = m.x - 8;
                    s.vx = -4;
                    shots.add(s);
                    m.timer = 2;
                    event(3, 3, m.x - 8, y - 2);
                }
                return;
            }
        }
        // Type 5 is never blocked.
        Def block = m.type == 5 ? null : blocker(m);
        if (block != null && m.type == 3) {
            // A blocked type 3 lights its fuse instead of biting.
            m.fuse = 0;
            return;
        }
        if (block != null && m.type == 6 && m.timer <= 0) {
            // A blocked type 6 hops to a neighbouring row: inward from an edge row, random
            // otherwise. It can't be targeted for 0.4 s and can't hop again for 6 s, biting
            // meanwhile.
            int to = m.row == 0 ? 1 : m.row == ROWS - 1 ? ROWS - 2 : m.row + (rand(2) * 2 - 1);
            event(12, to, m.x, y);
            m.row = to;
            m.tp = 0.4f;
            m.timer = 6;
            m.eating = false;
            return;
        }
        m.eating = block != null;
        if (m.eating) {
            if (m.age % 10 == 0) {
                event(17, m.type, m.x, y);
            }
            // Bite is given per second, so it is scaled by DT and pace. A type 0 mob takes 0.05 hp
            // a tick, so a 72 hp type 2 defender lasts 1440 ticks (72 s), twice that when the mob
            // is slowed.
            bite(block, MOB_BITE[m.type] * pace * DT);
            return;
        }
        m.x -= MOB_SPEED[m.type] * pace;
        // Passing x 22 launches the row's cart if it is unused; if the cart is spent, the run is
        // lost. While a cart is rolling in the row, nothing happens here.
        if (m.x < 22 && cartX[m.row] < 0) {
            if (cartReady[m.row]) {
                cartReady[m.row] = false;
                cartX[m.row] = cartPx[m.row] = 14;
                event(10, m.row, 26, y);
            } else if (!lost) {
                lost = true;
                event(21, 0, 150, 90);
            }
        }
    }

    private void carts() {
        for (int r = 0; r < ROWS; r++) {
            if (cartX[r] < 0) {
                continue;
            }
            cartPx[r] = cartX[r];
            // Carts roll 6 px per tick and kill every live mob in the row up to 10 px ahead,
            // bosses included; past 300 they leave and are not replaced.
            cartX[r] += 6;
            for (Mob m : mobs) {
                if (!m.dead && m.row == r && m.x <= cartX[r] + 10) {
                    killMob(m);
                }
            }
            if (cartX[r] > 300) {
                cartX[r] = cartPx[r] = -1;
            }
        }
    }
}
