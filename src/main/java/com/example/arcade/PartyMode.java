package com.example.arcade;

import com.example.block.entity.MiniJukeboxBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4076;

/**
 * Tracks the mini jukeboxes currently playing in each level. A player
 * standing close to one of a playing jukebox's machines is hyped and earns a
 * small cut on top of their payout. Everything is forgotten when the server
 * stops.
 */
public final class PartyMode {
    /**
     * Keyed by identity rather than equals, so each level object and each block entity counts
     * once. Entries hold live objects until stop() or server shutdown drops them.
     */
    private static final Map<class_3218, Set<MiniJukeboxBlockEntity>> ACTIVE =
            new IdentityHashMap<>();

    private PartyMode() {}

    public static void register() {
        // Clearing on shutdown keeps levels and block entities from one server run out of the
        // next.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> ACTIVE.clear());
    }

    public static void start(class_3218 level, MiniJukeboxBlockEntity be) {
        // Starting the same jukebox twice is harmless because the set holds it once.
        ACTIVE.computeIfAbsent(level, l -> Collections.newSetFromMap(new IdentityHashMap<>())).add(be);
    }

    public static void stop(class_3218 level, MiniJukeboxBlockEntity be) {
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        if (set != null) {
            set.remove(be);
            // Dropping the emptied set lets hyped() return early on the null check.
            if (set.isEmpty()) ACTIVE.remove(level);
        }
    }

    /**
     * Is this player within reach of a machine belonging to a playing
     * jukebox?
     */
    public static boolean hyped(class_3222 player) {
        if (!(player.method_37908() instanceof class_3218 level)) return false;
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        if (set == null || set.isEmpty()) return false;
        // Squared distances avoid a square root. A player must be within 4.5 blocks of a machine's
        // block centre.
        final double radius2 = 4.5 * 4.5;
        final double farClamp2 = 18.5 * 18.5;
        for (MiniJukeboxBlockEntity be : set) {
            // Jukeboxes failing this check are skipped but stay in the set until stop() is called.
            if (be.method_11015() || !be.isPlaying()) continue;
            // coarse range check against the jukebox itself before looking at its machines
            if (player.method_5707(class_243.method_24953(be.method_11016())) > farClamp2) continue;
            for (class_2338 m : be.machines()) {
                if (player.method_5649(m.method_10263() + 0.5, m.method_10264() + 0.5, m.method_10260() + 0.5) <= radius2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The party cut for a base payout; 0 if the player isn't hyped. */
    public static int bonus(class_3222 player, int tickets) {
        if (tickets <= 0 || !hyped(player)) return 0;
        // 10 tickets gives 1.5, which rounds to 2. 3 tickets gives 0.45, which rounds to 0 and is
        // raised to 1, so any positive hyped payout earns at least one.
        return Math.max(1, Math.round(tickets * 0.15F));
    }

    /**
     * Scans just the chunk sections the room touches and reports every
     * machine once, by its primary block.
     */
    public static void scanMachines(class_1937 level, class_2338 centre, int r, List<class_2338> out) {
        // The vertical reach is half the radius but never below 3: r=10 gives 5, and r=4 gives 3.
        scan(level, centre, r, Math.max(3, r / 2), AmbientMusic::isMachine, (pos, state) -> {
            // Only the primary block passes, so a multi-block machine appears once. pos is the
            // cursor scan() reuses for every hit, so it can't be stored as is.
            if (AmbientMusic.primary(state, pos).equals(pos)) out.add(pos.method_10062());
        });
    }

    /**
     * Visits every loaded block matching the filter in the box around
     * centre, skipping sections that can't contain a match.
     */
    public static void scan(class_1937 level, class_2338 centre, int r, int vertical,
                            Predicate<class_2680> filter, Hit hit) {
        int x0 = centre.method_10263() - r, x1 = centre.method_10263() + r;
        int z0 = centre.method_10260() - r, z1 = centre.method_10260() + r;
        int y0 = Math.max(level.method_31607(), centre.method_10264() - vertical);
        // Clamped to the level's height range. The bound is inclusive, hence the -1.
        int y1 = Math.min(level.method_31600() - 1, centre.method_10264() + vertical);
        class_2338.class_2339 m = new class_2338.class_2339();
        // Every chunk column overlapping the box is visited, with both bounds inclusive.
        for (int cx = class_4076.method_18675(x0); cx <= class_4076.method_18675(x1); cx++) {
            for (int cz = class_4076.method_18675(z0); cz <= class_4076.method_18675(z1); cz++) {
                // Anything not returned as a class_2818 is skipped, so unloaded ground is never
                // read.
                if (!(level.method_8398().method_12121(cx, cz, class_2806.field_12803, false) instanceof class_2818 chunk)) continue;
                for (int sy = class_4076.method_18675(y0); sy <= class_4076.method_18675(y1); sy++) {
                    int idx = level.method_31603(sy);
                    // Section indices outside the chunk's section range are skipped.
                    if (idx < 0 || idx >= level.method_32890()) continue;
                    class_2826 section = chunk.method_38259(idx);
                    // Empty sections, and sections the filter check rules out, are skipped without
                    // reading single blocks.
                    if (section.method_38292() || !section.method_19523(filter)) continue;
                    // Clip the box to this section's 16-block cube. For example, x0=-20 in column
                    // cx=-2 (blocks -32 to -17) gives ax=-20 and bx=-17.
                    int ax = Math.max(x0, cx << 4), bx = Math.min(x1, (cx << 4) + 15);
                    int ay = Math.max(y0, sy << 4), by = Math.min(y1, (sy << 4) + 15);
                    int az = Math.max(z0, cz << 4), bz = Math.min(z1, (cz << 4) + 15);
                    for (int y = ay; y <= by; y++) for (int z = az; z <= bz; z++) for (int x = ax; x <= bx; x++) {
                        // The & 15 gives the local coordinate for negatives too: -20 & 15 = 12.
                        class_2680 state = section.method_12254(x & 15, y & 15, z & 15);
                        // The same mutable cursor goes to every hit, so a callback must copy it to
                        // keep it.
                        if (filter.test(state)) { m.method_10103(x, y, z); hit.accept(m, state); }
                    }
                }
            }
        }
    }

    /** Snapshot of the jukeboxes currently playing in this level. */
    public static List<MiniJukeboxBlockEntity> active(class_3218 level) {
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        // This is a copy, so callers may iterate it while start() and stop() change the set.
        return set == null ? List.of() : new ArrayList<>(set);
    }

    public interface Hit {
        void accept(class_2338.class_2339 pos, class_2680 state);
    }
}
