/*
 * Runs the server side of timed whack-a-mole rounds on a two-block machine whose LEFT part is the
 * master. A round starts from insertToken or clicked, which create a Session and record it in both
 * SESSIONS (by player UUID) and MACHINES (by dimension and master position). Attacks reach swing
 * through onAttack. The end-of-tick handler spawns, expires and clears moles and pushes dirty
 * boards to the block entity. finish removes both map entries, then pays tickets, submits scores
 * and plays the result sounds. Delayed sounds go through TASKS, which counts whole-server ticks
 * rather than level time.
 */
package com.example.arcade;

import com.example.ModItems;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.network.ArcadeNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Runs Silverfish Smash rounds: one session per player and machine, moles spawned and hit
 * server-side, the board updated through the machine block entity, and the score paid out
 * in tickets.
 */
public final class WhackManager {
	private WhackManager() {
	}

	/**
	 * Keys MACHINES by dimension and position, so the same coordinates in another dimension count
	 * as a different machine.
	 */
	private static String key(class_5321<class_1937> dim, class_2338 pos) {
		return dim + "@" + pos.method_10063();
	}

	/**
	 * Mutable state of one round. The per-hole arrays are indexed by hole number and read
	 * together: kind is NONE when the hole is empty, up is the spawn tick, down is when the mole
	 * starts sinking, hit is the tick it was struck or -1, and pts is the points shown for that
	 * hit.
	 */
	private static final class Session {
		final UUID player;
		final class_5321<class_1937> dimension;
		final class_2338 pos;
		final boolean free;
		final long start;
		final long end;
		final Random random = new Random();
		/**
		 * Score never drops below zero, because a decoy takes at most the current score.
		 */
		int score;
		int combo;
		int bestCombo;
		int smashed;
		int golden;
		int decoys;
		int whiffs;
		/**
		 * Level tick before which further swings are ignored. It is 3 ticks after a swing and 6
		 * after a whiff.
		 */
		long nextSwing;
		long nextSpawn;
		/**
		 * -1 means no hole has spawned yet. Removing the value -1 from the free list in spawn then
		 * removes nothing.
		 */
		int lastHole = -1;
		/**
		 * Set whenever the board changes. The tick handler clears it and sends the full state to
		 * the block entity once per tick.
		 */
		boolean dirty;
		final int[] kind = new int[WhackMachineBlock.HOLES];
		final long[] up = new long[WhackMachineBlock.HOLES];
		final long[] down = new long[WhackMachineBlock.HOLES];
		final long[] hit = new long[WhackMachineBlock.HOLES];
		final int[] pts = new int[WhackMachineBlock.HOLES];
		final boolean[] escaped = new boolean[WhackMachineBlock.HOLES];

		Session(UUID player, class_5321<class_1937> dimension, class_2338 pos, boolean free, long start) {
			this.player = player;
			this.dimension = dimension;
			this.pos = pos;
			this.free = free;
			this.start = start;
			// Rounds last 600 ticks of level time, and the first mole is due 20 ticks after the
			// start.
			this.end = start + 600L;
			this.nextSpawn = start + 20L;
			// -1 marks "not hit". The tick handler and swing both test hit < 0 or hit >= 0 to tell
			// struck moles from live ones.
			Arrays.fill(this.hit, -1L);
		}

		/**
		 * Fraction of the round elapsed, clamped to 0..1. For example, start 1000 and now 1300
		 * give 0.5.
		 */
		double progress(long now) {
			return Math.max(0.0, Math.min(1.0, (now - start) / 600.0));
		}

		int multiplier() {
			// Combo 0-4 gives x1, 5-9 gives x2, 10-14 gives x3, and 15 or more stays capped at x4.
			return Math.min(4, 1 + combo / 5);
		}
	}

	/**
	 * due is measured in serverTicks, not level time. The dimension is resolved again when the
	 * task runs, and the task is dropped if that level no longer exists.
	 */
	private record Task(long due, class_5321<class_1937> dimension, Consumer<class_3218> action) {
	}

	/**
	 * Every entry here has a matching MACHINES entry. start and finish always add and remove the
	 * two together.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	private static final Map<String, UUID> MACHINES = new HashMap<>();
	private static final List<Task> TASKS = new ArrayList<>();
	private static long serverTicks;

	public static void register() {
		// The tick handler both drives rounds and runs the scheduled tasks, so delayed sounds
		// depend on this registration.
		ServerTickEvents.END_SERVER_TICK.register(WhackManager::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			Session s = SESSIONS.get(handler.field_14140.method_5667());
			if (s != null) {
				// A disconnect ends the round with no player, so nothing is paid and the board
				// only shows the final score.
				finish(server, null, s, false);
			}
		});
		AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> onAttack(player, level, pos));
	}

	public static boolean isToken(class_1799 stack) {
		return stack.method_31574(ArcadeEconomy.playItem());
	}

	private static boolean isMaster(class_1937 level, class_2338 pos) {
		class_2680 state = level.method_8320(pos);
		// Only the LEFT half holds the machine state, and every position passed to the session
		// code must be this half.
		return state.method_26204() instanceof WhackMachineBlock && state.method_11654(WhackMachineBlock.PART) == WhackMachineBlock.Part.LEFT;
	}

	private static class_2350 facing(class_1937 level, class_2338 pos) {
		class_2680 state = level.method_8320(pos);
		// Falls back to field_11043 when the block is gone, so the sound and hole positions still
		// compute.
		return state.method_26204() instanceof WhackMachineBlock ? state.method_11654(WhackMachineBlock.FACING) : class_2350.field_11043;
	}

	private static void machine(class_3218 level, class_2338 pos, Consumer<WhackMachineBlockEntity> action) {
		// The action is silently skipped when the method_8477 check fails or the block entity is
		// not a machine.
		if (level.method_8477(pos) && level.method_8321(pos) instanceof WhackMachineBlockEntity be) {
			action.accept(be);
		}
	}

	private static void schedule(class_3218 level, int delayTicks, Consumer<class_3218> action) {
		// Each due value is based on the server-wide counter, so a delay of 7 runs on the seventh
		// server tick from now, whatever the level's own time.
		TASKS.add(new Task(serverTicks + delayTicks, level.method_27983(), action));
	}

	private static void sound(class_3218 level, class_243 at, class_3414 sound, float volume, float pitch) {
		level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, sound, class_3419.field_15245, volume, pitch);
	}

	private static class_243 boardPos(class_3218 level, class_2338 master) {
		// Fixed offset from the master block along its facing, used as the source for board-wide
		// sounds.
		return WhackMachineBlock.toWorld(master, facing(level, master), 1.0, 0.9, 0.5);
	}

	// ------------------------------------------------------------------
	// interaction
	// ------------------------------------------------------------------

	/**
	 * Handles left-clicks on the machine: swings for the player's own round, and swallows hits
	 * on a live or recently used board, or with a Padded Mallet, so the machine isn't broken.
	 */
	public static class_1269 onAttack(class_1657 player, class_1937 level, class_2338 pos) {
		class_2680 state = level.method_8320(pos);
		// Ignores other blocks and players for whom method_7325 is true, returning field_5811 so
		// the attack proceeds as normal.
		if (!(state.method_26204() instanceof WhackMachineBlock) || player.method_7325()) {
			return class_1269.field_5811;
		}
		// Clicks on either half are mapped to the master, where the block entity and session key
		// live.
		class_2338 master = WhackMachineBlock.masterPos(state, pos);
		boolean padded = player.method_6047().method_31574(ModItems.PADDED_MALLET);
		WhackMachineBlockEntity be = level.method_8321(master) instanceof WhackMachineBlockEntity m ? m : null;
		// On this side the result depends only on the held mallet and the block entity's active
		// flag, and SESSIONS is not consulted.
		if (level.method_8608()) {
			return !padded && (be == null || !be.active()) ? class_1269.field_5811 : class_1269.field_5812;
		}
		if (!(player instanceof class_3222 sp)) {
			return class_1269.field_5811;
		}
		Session s = SESSIONS.get(sp.method_5667());
		// A swing counts only at the player's own machine in the same dimension. Clicks elsewhere
		// fall through to the protection checks below.
		if (s != null && s.pos.equals(master) && s.dimension.equals(level.method_27983())) {
			swing(sp, s);
			return class_1269.field_5812;
		}
		boolean live = MACHINES.containsKey(key(level.method_27983(), master));
		// For 40 ticks after the board's finishTick, hits are still swallowed, so fast clicking at
		// the end of a round does not break the machine.
		boolean recent = be != null && (be.active()
				|| level.method_8510() - be.finishTick() < 40L);
		if (!live && !recent && !padded) {
			return class_1269.field_5811;
		}
		// A Padded Mallet on an idle machine, held by a player with no round, only shows the
		// insert hint with the price 2 and the length 30.
		if (padded && !live && s == null) {
			sp.method_7353(class_2561.method_43469("minigamesarcade.silverfish_smash.insert",
					2, 30), true);
		}
		return class_1269.field_5812;
	}

	/**
	 * Horizontal distance from the eye ray to a hole, sampled at a few heights just above it;
	 * the smallest one counts.
	 */
	private static double rayDistance(class_243 eye, class_243 look, class_243 hole) {
		// Double.MAX_VALUE is the "no hit" result. It never beats the 0.19 thresholds in swing.
		double best = Double.MAX_VALUE;
		// A nearly level look never reaches the hole's height in a useful distance, so it returns
		// with no candidate.
		if (Math.abs(look.field_1351) < 1.0E-4) {
			return best;
		}
		for (double dy : new double[] {0.0, 0.06, 0.12, 0.18}) {
			// t is the ray parameter at which the look vector reaches the sampled height above the
			// hole.
			double t = (hole.field_1351 + dy - eye.field_1351) / look.field_1351;
			// Skips heights behind the eye (t <= 0) or more than 8 look-vector lengths along the
			// ray.
			if (t <= 0.0 || t > 8.0) {
				continue;
			}
			double px = eye.field_1352 + look.field_1352 * t;
			double pz = eye.field_1350 + look.field_1350 * t;
			best = Math.min(best, Math.hypot(px - hole.field_1352, pz - hole.field_1350));
		}
		return best;
	}

	/** A swing at the board: hits the up mole nearest the crosshair. */
	private static void swing(class_3222 player, Session s) {
		class_3218 level = player.method_51469();
		long now = level.method_8510();
		// Swings after the round's end, during the cooldown, or out of reach are ignored without
		// any penalty.
		if (now >= s.end || now < s.nextSwing || !ArcadeNetworking.inReach(player, s.pos)) {
			return;
		}
		class_2350 f = facing(level, s.pos);
		class_243 eye = player.method_33571();
		class_243 look = player.method_5828(1.0F);
		int target = -1;
		int nearestHole = -1;
		// Both searches start at the 0.19 threshold, so any hole further from the ray than that is
		// ignored.
		double targetDist = 0.19;
		double nearestDist = 0.19;
		for (int i = 0; i < WhackMachineBlock.HOLES; i++) {
			double dist = rayDistance(eye, look, WhackMachineBlock.holeWorld(s.pos, f, i, 0.0));
			if (dist < nearestDist) {
				nearestDist = dist;
				nearestHole = i;
			}
			// A mole is hittable from one tick after it spawns until its down tick, and only if it
			// has not already been hit.
			boolean hittable = s.kind[i] != WhackMachineBlockEntity.NONE
					&& s.hit[i] < 0 && now >= s.up[i] + 1L
					&& now < s.down[i];
			if (hittable && dist < targetDist) {
				targetDist = dist;
				target = i;
			}
		}
		// The base 3-tick cooldown applies even when the ray misses every hole, and such a miss is
		// not counted as a whiff.
		s.nextSwing = now + 3L;
		if (target < 0) {
			if (nearestHole >= 0) {
				// A whiff breaks the combo and locks the next swing out a little longer.
				s.whiffs++;
				s.combo = 0;
				s.nextSwing = now + 6L;
				class_243 at = WhackMachineBlock.holeWorld(s.pos, f, nearestHole, 0.05);
				sound(level, at, class_3417.field_14628, 0.9F, 0.7F);
				sound(level, at, class_3417.field_15047.comp_349(), 0.4F, 0.6F);
				s.dirty = true;
			}
			return;
		}
		class_243 at = WhackMachineBlock.holeWorld(s.pos, f, target, 0.1);
		int kind = s.kind[target];
		int points;
		if (kind == WhackMachineBlockEntity.DECOY) {
			// A decoy costs points and breaks the streak.
			points = -Math.min(s.score, 15);
			s.score += points;
			s.combo = 0;
			s.decoys++;
			sound(level, at, class_3417.field_14582, 1.0F, 0.8F);
			sound(level, at, class_3417.field_14624.comp_349(), 0.9F, 0.5F);
			level.method_14199(class_2398.field_11214, at.field_1352, at.field_1351, at.field_1350, 14, 0.08, 0.08, 0.08, 0.4);
			player.method_7353(class_2561.method_43469("minigamesarcade.silverfish_smash.decoy",
					15).method_27692(class_124.field_1064), true);
		} else {
			boolean golden = kind == WhackMachineBlockEntity.GOLDEN;
			// The multiplier is read before combo++, so the hit that reaches combo 5 still scores
			// at x1 (10 points), and the next hit gets x2.
			int mult = s.multiplier();
			points = (golden ? 30 : 10) * mult;
			s.score += points;
			s.combo++;
			s.bestCombo = Math.max(s.bestCombo, s.combo);
			s.smashed++;
			float pitch = 1.0F + Math.min(0.8F, s.combo * 0.04F);
			sound(level, at, class_3417.field_15047.comp_349(), 1.0F, 1.3F);
			sound(level, at, class_3417.field_14593, 0.9F, pitch);
			level.method_14199(class_2398.field_11203, at.field_1352, at.field_1351, at.field_1350, 4, 0.06, 0.03, 0.06, 0.01);
			if (golden) {
				s.golden++;
				sound(level, at, class_3417.field_14793.comp_349(), 1.0F, 1.5F);
				sound(level, at, class_3417.field_14627, 0.6F, 1.3F);
				level.method_14199(class_2398.field_29642, at.field_1352, at.field_1351 + 0.1, at.field_1350, 10, 0.12, 0.08, 0.12, 0.5);
			}
			// This announces only the step to a higher multiplier. At combo 20 the multiplier
			// stays at 4, both before and after, so nothing plays.
			if (s.combo > 0 && s.combo % 5 == 0 && s.multiplier() > mult) {
				sound(level, at, class_3417.field_14725.comp_349(), 0.8F, 1.0F + 0.15F * s.multiplier());
				player.method_7353(class_2561.method_43469("minigamesarcade.silverfish_smash.combo", s.multiplier())
						.method_27692(class_124.field_1075), true);
			}
		}
		// Setting down to now ends the mole's up time at once. Because hit is now set, the tick
		// handler treats it as struck and never as escaped.
		s.pts[target] = points;
		s.hit[target] = now;
		s.down[target] = now;
		s.dirty = true;
	}

	// ------------------------------------------------------------------
	// sessions
	// ------------------------------------------------------------------

	/**
	 * Pays for and starts a round, unless the player already has one or the machine is busy.
	 * Players who play for free are not charged.
	 */
	public static void insertToken(class_3222 player, class_2338 pos) {
		class_3218 level = player.method_51469();
		// Rejects clicks on the RIGHT half or from out of reach before any state is read.
		if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
			return;
		}
		Session current = SESSIONS.get(player.method_5667());
		// A player with a round at this machine is ignored silently. A round elsewhere gets a hint
		// to finish it first.
		if (current != null) {
			if (!current.pos.equals(pos)) {
				player.method_7353(class_2561.method_43471("minigamesarcade.silverfish_smash.finish_first")
						.method_27692(class_124.field_1054), true);
			}
			return;
		}
		// Another player owns this machine, so the check happens before any payment is taken.
		if (MACHINES.containsKey(key(level.method_27983(), pos))) {
			player.method_7353(class_2561.method_43471("minigamesarcade.silverfish_smash.busy")
					.method_27692(class_124.field_1061), true);
			return;
		}
		boolean free = player.method_56992();
		// payPlay is only attempted for paying players, and start runs only after it succeeds.
		if (!free && !ArcadeNetworking.payPlay(player, 2)) {
			player.method_7353(class_2561.method_43469("minigamesarcade.coin.need", 2)
					.method_27692(class_124.field_1061), true);
			return;
		}
		start(player, pos, free);
	}

	/**
	 * Right-click on the machine: clears a leftover result from an idle board, then starts a
	 * free round for players who play for free, or asks the others to insert a coin.
	 */
	public static void clicked(class_3222 player, class_2338 pos) {
		class_3218 level = player.method_51469();
		if (!isMaster(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
			return;
		}
		Session own = SESSIONS.get(player.method_5667());
		if (own != null) {
			if (!own.pos.equals(pos)) {
				player.method_7353(class_2561.method_43471("minigamesarcade.silverfish_smash.finish_first")
						.method_27692(class_124.field_1054), true);
			}
			return;
		}
		// busy only checks MACHINES. The board may still show an active flag from a round that
		// already ended.
		boolean busy = MACHINES.containsKey(key(level.method_27983(), pos));
		if (!busy) {
			machine(level, pos, be -> {
				// nobody is playing: clear any leftover result off the board.
				if (be.active()) {
					// Passing -1 as tickets, the same value finish uses for a round without
					// payout, takes the board out of the active state while keeping its score and
					// top list.
					be.finish(be.score(), -1, level.method_8510(), be.top());
				}
			});
		}
		if (busy) {
			player.method_7353(class_2561.method_43471("minigamesarcade.silverfish_smash.busy")
					.method_27692(class_124.field_1061), true);
		} else if (player.method_56992()) {
			start(player, pos, true);
		} else {
			player.method_7353(class_2561.method_43469("minigamesarcade.silverfish_smash.insert",
					2, 30), true);
		}
	}

	private static void start(class_3222 player, class_2338 pos, boolean free) {
		class_3218 level = player.method_51469();
		// Start and end come from level time, while the countdown below uses scheduled tasks on
		// server ticks.
		Session s = new Session(player.method_5667(), level.method_27983(), pos.method_10062(), free, level.method_8510());
		SESSIONS.put(player.method_5667(), s);
		MACHINES.put(key(level.method_27983(), pos), player.method_5667());
		if (!free) {
			// Paid rounds add 4 to the jackpot. quit takes those 4 back when it refunds an
			// untouched round.
			ArcadeJackpotSavedData.get(level.method_8503()).add(4);
		}
		ArcadeProgress.onWhackSmashStarted(player, free);
		List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, "silverfish_smash");
		machine(level, pos, be -> be.start(player.method_5477().getString(), s.start, s.end, top));
		class_243 board = boardPos(level, pos);
		sound(level, board, class_3417.field_14627, 0.7F, 1.4F);
		// Three countdown beeps at 0, 7 and 14 ticks, the last at pitch 2.0.
		for (int i = 0; i < 3; i++) {
			float p = i == 2 ? 2.0F : 1.4F;
			schedule(level, i * 7, l -> l.method_43128(null, board.field_1352, board.field_1351, board.field_1350,
					class_3417.field_14622.comp_349(), class_3419.field_15245, 0.8F, p));
		}
		player.method_7353(class_2561.method_43469("minigamesarcade.silverfish_smash.started", 30)
				.method_27692(class_124.field_1060), true);
	}

	// ------------------------------------------------------------------
	// ticking
	// ------------------------------------------------------------------

	private static int lerp(int a, int b, double t) {
		// Rounds half up. For example, lerp(24, 11, 0.5) is 17.5, which becomes 18.
		return (int) Math.round(a + (b - a) * t);
	}

	private static void spawn(class_3218 level, Session s, long now) {
		double p = s.progress(now);
		int upNow = 0;
		// Holes with a sinking mole (past down, not yet cleared) are neither free nor counted as
		// up.
		List<Integer> free = new ArrayList<>();
		for (int i = 0; i < WhackMachineBlock.HOLES; i++) {
			if (s.kind[i] == WhackMachineBlockEntity.NONE) {
				free.add(i);
			} else if (s.hit[i] < 0 && now < s.down[i]) {
				upNow++;
			}
		}
		// The number of moles up at once grows from 2 to 4. At progress 0.5 it is 3.
		int maxUp = lerp(2, 4, p);
		if (upNow >= maxUp || free.isEmpty()) {
			// When the board is full, the next attempt comes after 2 ticks instead of waiting a
			// full interval.
			s.nextSpawn = now + 2;
			return;
		}
		// Avoid the hole that just spawned when other choices exist.
		if (free.size() > 1) {
			// Removes by value, not by index, because of Integer.valueOf.
			free.remove(Integer.valueOf(s.lastHole));
		}
		int hole = free.get(s.random.nextInt(free.size()));
		double roll = s.random.nextDouble();
		double decoy = 0.12 + 0.06 * p;
		// One roll chooses the kind: below 0.08 is golden, then a decoy band growing from 0.12 to
		// 0.18 wide, then normal. At p = 1, rolls of 0.08 to 0.26 give decoys.
		int kind = roll < 0.08 ? WhackMachineBlockEntity.GOLDEN
				: roll < 0.08 + decoy ? WhackMachineBlockEntity.DECOY
				: WhackMachineBlockEntity.SILVERFISH;
		int upTicks = lerp(24, 11, p);
		// Decoys stay up longer, golden ones a touch shorter.
		if (kind == WhackMachineBlockEntity.DECOY) {
			upTicks += 6;
		} else if (kind == WhackMachineBlockEntity.GOLDEN) {
			// A golden mole loses 3 ticks but never drops below 8. At p = 1, 11 becomes 8.
			upTicks = Math.max(8, upTicks - 3);
		}
		s.kind[hole] = kind;
		s.up[hole] = now;
		// RISE_TICKS is added first, so upTicks counts from when the mole is fully up.
		s.down[hole] = now + WhackMachineBlockEntity.RISE_TICKS + upTicks;
		s.hit[hole] = -1;
		s.pts[hole] = 0;
		s.escaped[hole] = false;
		s.lastHole = hole;
		s.dirty = true;
		int interval = lerp(16, 6, p);
		// Jitter of -2 to +2 around the interval, with at least 3 ticks. At p = 0.5 the interval
		// is 11, giving a delay of 9 to 13 ticks.
		s.nextSpawn = now + Math.max(3, interval + s.random.nextInt(5) - 2);
		class_243 at = WhackMachineBlock.holeWorld(s.pos, facing(level, s.pos), hole, 0.05);
		// Each kind of mole has its own pop sound.
		switch (kind) {
			case WhackMachineBlockEntity.GOLDEN -> {
				sound(level, at, class_3417.field_14786, 0.7F, 1.9F);
				sound(level, at, class_3417.field_14725.comp_349(), 0.7F, 1.8F);
			}
			case WhackMachineBlockEntity.DECOY ->
					sound(level, at, class_3417.field_15137, 0.7F, 1.2F);
			default ->
					sound(level, at, class_3417.field_14786, 0.6F, 1.4F + s.random.nextFloat() * 0.4F);
		}
	}

	private static void tick(MinecraftServer server) {
		serverTicks++;
		// run the scheduled tasks that are due
		if (!TASKS.isEmpty()) {
			// Due tasks are collected and removed before any runs, so an action can call schedule
			// without changing TASKS while it is being iterated.
			List<Task> due = new ArrayList<>();
			Iterator<Task> it = TASKS.iterator();
			while (it.hasNext()) {
				Task t = it.next();
				if (t.due() <= serverTicks) {
					due.add(t);
					it.remove();
				}
			}
			for (Task t : due) {
				class_3218 level = server.method_3847(t.dimension());
				if (level != null) {
					t.action().accept(level);
				}
			}
		}
		if (SESSIONS.isEmpty()) {
			return;
		}
		// Iterates over a copy because finish removes sessions from SESSIONS inside this loop.
		for (Session s : SESSIONS.values().toArray(new Session[0])) {
			class_3222 player = server.method_3760().method_14602(s.player);
			class_3218 level = server.method_3847(s.dimension);
			// A player who is offline, a missing level or a missing master block ends the round
			// without payout.
			if (player == null || level == null || !isMaster(level, s.pos)) {
				finish(server, player, s, false);
				continue;
			}
			// A player who changes dimension, passes the method_7325 check, or goes past the 64.0
			// distance limit forfeits the remaining time but still gets paid for the score so far.
			boolean away = !player.method_37908().method_27983().equals(s.dimension)
					|| player.method_7325()
					|| player.method_5707(class_243.method_24953(s.pos)) > 64.0;
			if (away) {
				player.method_43496(class_2561.method_43471("minigamesarcade.silverfish_smash.walked_away")
						.method_27692(class_124.field_1054));
				finish(server, player, s, true);
				continue;
			}
			long now = level.method_8510();
			// The end check comes before the hole updates, so no mole changes on or after the last
			// tick.
			if (now >= s.end) {
				finish(server, player, s, true);
				continue;
			}
			for (int i = 0; i < WhackMachineBlock.HOLES; i++) {
				if (s.kind[i] == WhackMachineBlockEntity.NONE) {
					continue;
				}
				if (s.hit[i] >= 0) {
					// A struck mole stays on the board for HIT_SHOW_TICKS so its points can show,
					// then its hole frees up.
					if (now >= s.hit[i] + WhackMachineBlockEntity.HIT_SHOW_TICKS) {
						s.kind[i] = WhackMachineBlockEntity.NONE;
						s.dirty = true;
					}
				} else if (now >= s.down[i]) {
					// Only an escaped normal or golden mole breaks the combo; letting a decoy go
					// does not.
					if (!s.escaped[i]) {
						// escaped makes the combo reset happen once per mole, even though this
						// branch runs on every tick of the sinking phase.
						s.escaped[i] = true;
						if (s.kind[i] != WhackMachineBlockEntity.DECOY && s.combo > 0) {
							s.combo = 0;
							s.dirty = true;
						}
					}
					// An escaped mole frees its hole only after it has sunk for SINK_TICKS.
					if (now >= s.down[i] + WhackMachineBlockEntity.SINK_TICKS) {
						s.kind[i] = WhackMachineBlockEntity.NONE;
						s.dirty = true;
					}
				}
			}
			if (now >= s.nextSpawn) {
				spawn(level, s, now);
			}
			long left = s.end - now;
			// Beeps at 100, 80, 60, 40 and 20 ticks left. At 0 left the round has already finished
			// above.
			if (left <= 100L && left % 20 == 0) {
				sound(level, boardPos(level, s.pos), class_3417.field_15204.comp_349(), 0.8F, 1.6F);
			}
			if (s.dirty) {
				s.dirty = false;
				// Sends the whole state at most once per tick, however many changes set dirty.
				machine(level, s.pos, be -> be.update(s.score, s.combo, s.smashed, s.kind, s.up, s.down, s.hit, s.pts));
			}
		}
	}

	/**
	 * Quits the player's round early. A round with nothing hit, missed or scored yet counts as
	 * never started: a paid one is refunded and nothing is paid out.
	 */
	public static boolean quit(class_3222 player) {
		Session s = SESSIONS.get(player.method_5667());
		if (s == null) {
			return false;
		}
		// A decoy hit at score 0 scores nothing but still counts as started through decoys.
		boolean started = s.smashed > 0 || s.whiffs > 0 || s.decoys > 0 || s.score > 0;
		if (!started && !s.free) {
			// A refund only happens for an untouched paid round, which also has its 4 jackpot
			// credits removed. Free rounds cost nothing, so nothing is returned.
			ArcadeSessions.refund(player, 2);
			ArcadeJackpotSavedData.get(player.method_37908().method_8503()).add(-4);
		}
		// payOut is started, so an untouched round ends with no tickets and no score submission.
		finish(player.method_37908().method_8503(), player, s, started);
		return true;
	}

	private static void finish(MinecraftServer server, @Nullable class_3222 player, Session s, boolean payOut) {
		// Both maps are cleared before the level lookup, so the player and the machine are freed
		// even if the level is gone.
		SESSIONS.remove(s.player);
		MACHINES.remove(key(s.dimension, s.pos));
		class_3218 level = server.method_3847(s.dimension);
		if (level == null) {
			return;
		}
		long now = level.method_8510();
		if (player != null && payOut) {
			String name = player.method_5477().getString();
			if (s.free) {
			}
			int tickets = ArcadeEconomy.whackSmashTickets(s.score);
			if (tickets > 0) {
				ArcadeNetworking.giveTickets(player, tickets);
			}
			// Score 0 never reaches the top tier. A free round can reach it and get the bonus, but
			// never claims the jackpot.
			boolean topTier = s.score > 0 && ArcadeEconomy.whackSmashJackpotTier(s.score);
			int jackpot = 0;
			if (topTier && !s.free) {
				jackpot = ArcadeNetworking.claimJackpot(player, "silverfish_smash", "minigamesarcade.game.silverfish_smash");
			}
			if (topTier) {
				GambaCompat.bonus(player,
						jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
						s.free, class_2561.method_43471("minigamesarcade.game.silverfish_smash"));
			}
			// rank is -1 when nothing was submitted. A rank of 0 triggers the high-score message
			// below.
			int rank = s.score > 0 ? ArcadeScoresSavedData.get(level).submit(s.pos, "silverfish_smash", name, s.score) : -1;
			if (s.score > 0) {
				ArcadeGlobalScoresSavedData.get(server).submit("silverfish_smash", name, s.score, level);
			}
			// Reads the top list after the submit above, so a new entry appears on the board
			// straight away.
			machine(level, s.pos, be -> be.finish(s.score, tickets, now, ArcadeScoresSavedData.get(level).top(s.pos, "silverfish_smash")));
			class_243 board = boardPos(level, s.pos);
			sound(level, board, class_3417.field_18310.comp_349(), 1.3F, 0.6F);
			schedule(level, 6, l -> l.method_43128(null, board.field_1352, board.field_1351, board.field_1350,
					class_3417.field_18310.comp_349(), class_3419.field_15245, 1.3F, 0.6F));
			jingle(level, board, tickets);
			player.method_43496(class_2561.method_43469("minigamesarcade.silverfish_smash.final",
					s.score, s.smashed, s.golden, s.bestCombo, tickets)
					.method_27692(tickets > 0 ? class_124.field_1065 : class_124.field_1080));
			if (rank == 0) {
				player.method_43496(class_2561.method_43471("minigamesarcade.silverfish_smash.high_score")
						.method_27692(class_124.field_1075));
			}
			// Progress gets the combined payout, jackpot included.
			ArcadeProgress.onWhackSmashFinished(player, s.smashed, s.golden, tickets + jackpot);
		} else {
			// Without payout the board gets -1 as tickets, with no sounds and no messages.
			machine(level, s.pos, be -> be.finish(s.score, -1, now, ArcadeScoresSavedData.get(level).top(s.pos, "silverfish_smash")));
		}
	}

	/**
	 * End-of-round jingle: rising notes when tickets were paid, falling ones otherwise, and one
	 * extra sound after a big payout.
	 */
	private static void jingle(class_3218 level, class_243 at, int tickets) {
		float[] win = {1.0F, 1.26F, 1.5F, 2.0F};
		float[] lose = {1.0F, 0.84F, 0.7F};
		// Tickets above zero choose the rising notes. At zero the falling ones play.
		float[] notes = tickets > 0 ? win : lose;
		for (int i = 0; i < notes.length; i++) {
			float p = notes[i];
			// Notes start 14 ticks after the finish, 3 ticks apart. The win set plays at 14, 17,
			// 20 and 23.
			schedule(level, 14 + i * 3, l -> l.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
					tickets > 0 ? class_3417.field_18311.comp_349()
							: class_3417.field_14624.comp_349(),
					class_3419.field_15245, 0.8F, p));
		}
		// At 18 tickets or more, the extra sound comes 3 ticks after the last note, at 26.
		if (tickets >= 18) {
			schedule(level, 14 + notes.length * 3, l -> l.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
					class_3417.field_14709, class_3419.field_15245, 0.8F, 1.2F));
		}
	}
}
