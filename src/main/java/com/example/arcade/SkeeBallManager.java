package com.example.arcade;

import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.entity.SkeeBallEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.SkeeNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1542;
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
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side Skee-Ball sessions, one per player, each bound to the lane it started on. The client
 * only sends hold time and aim; launch power and aim are derived here from the session seed.
 */
public final class SkeeBallManager {
	private SkeeBallManager() {
	}

	private static final class Session {
		final UUID player;
		final class_5321<class_1937> dimension;
		final class_2338 lane; // START block
		final boolean free;
		int thrown;
		/**
		 * thrown counts launches, and resolved counts balls that landed or timed out. While a ball
		 * rolls, thrown is one ahead.
		 */
		int resolved;
		int score;
		long lastThrowMs;
		long lastActivityMs;
		// UUID of the ball in flight; the tick resolves it as a miss if it never lands.
		@Nullable
		UUID inFlight;
		long inFlightSinceMs;
		/** Per-session meter seed; per-ball specs derive from it. */
		final long seed = SEED_SOURCE.nextLong();
		/** realtime ms when the session last became ready for a throw — the charge-time cap anchors here. */
		long readySinceMs;

		Session(UUID player, class_5321<class_1937> dimension, class_2338 lane, boolean free) {
			this.player = player;
			this.dimension = dimension;
			this.lane = lane;
			this.free = free;
			this.lastActivityMs = System.currentTimeMillis();
			this.readySinceMs = this.lastActivityMs;
		}

		long ballSeed() {
			return SkeeMeter.ballSeed(this.seed, this.thrown);
		}
	}

	/**
	 * due is measured in serverTicks. The dimension is looked up when the task runs, and the task
	 * is skipped if that level is missing.
	 */
	private record Task(long due, class_5321<class_1937> dimension, Consumer<class_3218> action) {
	}

	private static final SecureRandom SEED_SOURCE = new SecureRandom();
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/** lane key ("dim@packedPos") → owning player. */
	private static final Map<String, UUID> LANES = new HashMap<>();
	private static final List<Task> TASKS = new ArrayList<>();
	/**
	 * Counts END_SERVER_TICK calls and drives TASKS timing.
	 */
	private static long serverTicks;
	@Nullable
	private static MinecraftServer SERVER;

	/** Caps how many separate ticket drops one payout spawns. */
	private static final int MAX_POPS = 12;

	private static String laneKey(class_5321<class_1937> dim, class_2338 pos) {
		// The dimension is part of the key because the same packed position can exist in every
		// dimension.
		return dim + "@" + pos.method_10063();
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(SkeeBallManager::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Frees the lane at once on disconnect. Otherwise it would stay held until the next
			// tick found the player gone.
			Session s = SESSIONS.remove(handler.field_14140.method_5667());
			if (s != null) {
				LANES.remove(laneKey(s.dimension, s.lane));
				class_3218 level = server.method_3847(s.dimension);
				if (level != null) {
					laneBe(level, s.lane, be -> be.setGame(false, "", s.score, 0));
				}
			}
		});
	}

	public static boolean isStart(class_1937 level, class_2338 pos) {
		class_2680 state = level.method_8320(pos);
		return state.method_26204() instanceof SkeeBallBlock
				&& state.method_11654(SkeeBallBlock.PART) == SkeeBallBlock.Part.START;
	}

	/** This block is the lane THIS player is currently sending balls down. */
	public static boolean playing(class_3222 player, class_2338 lane) {
		Session s = SESSIONS.get(player.method_5667());
		// The dimension check matters because equal block positions in different dimensions are
		// different lanes.
		return s != null && s.lane.equals(lane) && s.dimension.equals(player.method_37908().method_27983());
	}

	private static void laneBe(class_3218 level, class_2338 lane, Consumer<SkeeLaneBlockEntity> action) {
		if (level.method_8321(lane) instanceof SkeeLaneBlockEntity be) {
			action.accept(be);
		}
	}

	private static void schedule(class_3218 level, int delayTicks, Consumer<class_3218> action) {
		TASKS.add(new Task(serverTicks + delayTicks, level.method_27983(), action));
	}

	private static void sendState(class_3222 player, Session s, boolean active) {
		ServerPlayNetworking.send(player, new SkeeNetworking.StatePayload(s.lane, active, s.thrown,
				s.resolved, s.score, s.inFlight != null, s.ballSeed()));
	}

	/** One fx packet to every player within 64 blocks of the lane. */
	private static void sendFx(class_3218 level, class_2338 lane, int points, String ring, double x, double z, int tickets) {
		SkeeNetworking.FxPayload fx = new SkeeNetworking.FxPayload(lane, points, ring,
				(float) x, (float) z, tickets);
		class_243 c = class_243.method_24953(lane);
		for (class_3222 p : level.method_18456()) {
			// Squared distance compared with 64², meaning 64 blocks.
			if (p.method_5707(c) < 64 * 64) {
				ServerPlayNetworking.send(p, fx);
			}
		}
	}

	/** Using a token on the start block binds the lane to whoever pays (creative plays free);
	 *  inReach keeps far or blocked clicks from paying. */
	public static void insertToken(class_3222 player, class_2338 lane, class_1799 held) {
		class_3218 level = player.method_51469();
		if (!isStart(level, lane) || !ArcadeNetworking.inReach(player, lane)) return;

		Session current = SESSIONS.get(player.method_5667());
		if (current != null) {
			if (!current.lane.equals(lane)) {
				player.method_7353(class_2561.method_43471("minigamesarcade.skee.finish_first")
						.method_27692(class_124.field_1054), true);
			}
			return; // already in a lane; the board buttons drive it
		}

		UUID owner = LANES.get(laneKey(level.method_27983(), lane));
		if (owner != null && !owner.equals(player.method_5667())) {
			player.method_7353(class_2561.method_43471("minigamesarcade.skee.lane_busy")
					.method_27692(class_124.field_1061), true);
			return;
		}

		boolean free = player.method_56992();
		// The token is taken before the session exists. A failed take starts nothing.
		if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), 1)) {
			player.method_7353(class_2561.method_43469("minigamesarcade.coin.need", 1)
					.method_27692(class_124.field_1061), true);
			return;
		}
		start(player, lane, free);
	}

	/** Board button: starts an idle lane for creative players, otherwise explains why it can't start. */
	public static void clicked(class_3222 player, class_2338 lane) {
		class_3218 level = player.method_51469();
		if (!isStart(level, lane) || playing(player, lane)) return; // in-progress buttons belong to its own lane

		if (SESSIONS.containsKey(player.method_5667())) {
			player.method_7353(class_2561.method_43471("minigamesarcade.skee.wrong_lane")
					.method_27692(class_124.field_1061), true);
			return;
		}
		// Creative players start an idle lane for free.
		if (player.method_56992() && !LANES.containsKey(laneKey(level.method_27983(), lane))) {
			start(player, lane, true);
		} else if (LANES.containsKey(laneKey(level.method_27983(), lane))) {
			player.method_7353(class_2561.method_43471("minigamesarcade.skee.lane_busy")
					.method_27692(class_124.field_1061), true);
		} else {
			player.method_7353(class_2561.method_43469("minigamesarcade.skee.insert",
					1, 9), true);
		}
	}

	private static void start(class_3222 player, class_2338 lane, boolean free) {
		class_3218 level = player.method_51469();
		Session s = new Session(player.method_5667(), level.method_27983(), lane.method_10062(), free);
		SESSIONS.put(player.method_5667(), s);
		LANES.put(laneKey(level.method_27983(), lane), player.method_5667());
		ArcadeProgress.onSkeeBallStarted(player, free);
		level.method_8396(null, lane, class_3417.field_14627, class_3419.field_15245, 0.7F, 1.4F);

		// Short rising countdown of ticks after the start chime.
		for (int i = 0; i < 4; i++) {
			final int n = i;
			schedule(level, 2 + i * 3, l -> l.method_8396(null, lane, class_3417.field_14808,
					class_3419.field_15245, 0.4F, 0.7F + n * 0.1F));
		}
		laneBe(level, lane, be -> be.setGame(true, player.method_5477().getString(), 0,
				9));
		sendState(player, s, true);
		player.method_7353(class_2561.method_43469("minigamesarcade.skee.started", 9)
				.method_27692(class_124.field_1060), true);
	}

	/** Client pulled and released the plunger after {@code holdMs}; fire one ball with aim {@code aim}. */
	public static void throwBall(class_3222 player, class_2338 lane, int holdMs, float aim) {
		class_3218 level = player.method_51469();
		// NaN must be rejected here: Math.abs(NaN) compared with maxAim is false, so a NaN aim
		// would slip past the bounds check in roll.
		if (!isStart(level, lane) || !Float.isFinite(aim)) return;
		Session s = SESSIONS.get(player.method_5667());
		if (s == null || !s.lane.equals(lane) || !s.dimension.equals(level.method_27983())) return;
		roll(player, level, s, lane, holdMs, aim);
		// Refused or not, the client learns whether a ball is rolling.
		sendState(player, s, true);
	}

	/** Fires the ball unless the throw breaks a rule of the lane. */
	private static void roll(class_3222 player, class_3218 level, Session s, class_2338 lane, int holdMs, float aim) {
		long now = System.currentTimeMillis();
		// Only one ball rolls at a time, throws are at least 600 ms apart, and a run has 9 balls
		// at most.
		if (s.inFlight != null || now - s.lastThrowMs < 600 || s.thrown >= 9) return;
		// Reject holds outside sane bounds, or longer than the lane has been ready for a throw.
		if (holdMs < 60 || holdMs > 20_000 || Math.abs(aim) > SkeeBallSim.maxAim() * 1.01) return;
		// The hold can't exceed the time the lane has been ready plus 1.5 s of slack. For example,
		// ready 2000 ms ago means holds up to 3500 ms pass.
		if (holdMs > now - s.readySinceMs + 1500) return;
		// Reject an aim far from where the player is looking, unless they are facing away from the lane.
		class_2350 f = level.method_8320(lane).method_11654(SkeeBallBlock.FACING);
		float lookDeg = class_3532.method_15393(player.method_36454() - f.method_10144());
		// aim is in radians and lookDeg is wrapped to the range -180..180 degrees. When the player
		// faces more than 90° away from the lane, the 30° match is not checked.
		if (Math.abs(lookDeg - (float) Math.toDegrees(aim)) > 30F && Math.abs(lookDeg) < 90F) return;
		// The player must stand behind the line and close to the lane's centre.
		class_243 c = class_243.method_24955(lane);
		class_243 rel = player.method_19538().method_1020(c);
		// Player offset from the block centre, projected onto the lane's facing (along) and onto
		// its rotated axis (across). along must lie between -2.5 and 0.55, and across within ±1.2.
		double along = rel.field_1352 * f.method_10148() + rel.field_1350 * f.method_10165();
		double across = rel.field_1352 * f.method_10170().method_10148() + rel.field_1350 * f.method_10170().method_10165();
		if (along > 0.55 || along < -2.5 || Math.abs(across) > 1.2) {
			player.method_7353(class_2561.method_43471("minigamesarcade.skee.behind_line")
					.method_27692(class_124.field_1054), true);
			return;
		}

		// Per-ball meter, derived (never trusted) from the session seed.
		SkeeMeter.Spec spec = SkeeMeter.spec(s.ballSeed());
		float power = SkeeMeter.launchPower(spec, holdMs);
		float launchAim = SkeeMeter.launchAim(spec, aim);

		SkeeBallEntity ball = new SkeeBallEntity(level, player, lane, f, power, launchAim);
		level.method_8649(ball);

		s.thrown++;
		s.inFlight = ball.method_5667();
		s.inFlightSinceMs = now;
		s.lastThrowMs = now;
		s.lastActivityMs = now;
		level.method_8396(null, lane, class_3417.field_14718, class_3419.field_15245, 0.6F, 0.6F + power * 0.6F);
		SkeeNetworking.broadcastAnim(player, SkeeNetworking.ANIM_THROW);
	}

	/** Called by the entity once its announced hole has actually been reached. */
	public static void ballLanded(SkeeBallEntity ball, SkeeBallSim sim) {
		if (!(ball.method_24921() instanceof class_3222 player)) return;
		Session s = SESSIONS.get(player.method_5667());
		// Ignores a ball that isn't this session's current one, such as one that outlived a quit
		// or belongs to another lane, so it can't score twice or on the wrong run.
		if (s == null || s.inFlight == null || !s.inFlight.equals(ball.method_5667()) || !s.lane.equals(ball.lane())) {
			return;
		}
		s.inFlight = null;
		// Points are clamped to 0..100 before they reach the score.
		resolve(player, s, Math.max(0, Math.min(100, sim.points)), sim.ring,
				sim.holeX, sim.holeZ);
	}

	private static void resolve(class_3222 player, Session s, int points, String ring, double hx, double hz) {
		s.resolved++;
		s.score += points;
		s.lastActivityMs = System.currentTimeMillis();
		// After each ball, the charge-time cap counts again from now, so hold time spent before
		// this ball landed can't be claimed.
		s.readySinceMs = s.lastActivityMs;

		class_3218 level = player.method_51469();
		class_2680 laneState = level.method_8320(s.lane);
		class_2350 f = laneState.method_26204() instanceof SkeeBallBlock
				? laneState.method_11654(SkeeBallBlock.FACING) : class_2350.field_11043;
		class_2338 target = s.lane.method_10079(f, 2); // two blocks down the lane

		// Sounds play for everyone nearby.
		if (points > 0) {
			level.method_8396(null, target, class_3417.field_15215, class_3419.field_15245, 0.6F, 0.8F);
			// One rising ding per 10 points.
			int dings = points / 10;
			for (int i = 0; i < dings; i++) {
				// Pitch rises across the dings. At 100 points there are 10 dings, with pitch going
				// from 0.9 up to 1.89 in steps of 0.11.
				float pitch = 0.9F + i * (1.1F / Math.max(1, dings));
				schedule(level, 4 + i * 2, l -> l.method_8396(null, target,
						class_3417.field_14793.comp_349(), class_3419.field_15245, 0.7F, pitch));
			}
			if (points >= 50) {
				schedule(level, 4 + dings * 2, l -> {
					l.method_8396(null, target, class_3417.field_14725.comp_349(), class_3419.field_15245,
							1.0F, 2.0F);
					class_243 c = class_243.method_24953(target);
					l.method_14199(class_2398.field_11248, c.field_1352, c.field_1351 + 0.4, c.field_1350,
							points >= 100 ? 24 : 10, 0.25, 0.2, 0.25, 0.05);
				});
			}
		} else {
			level.method_8396(null, target, class_3417.field_15095, class_3419.field_15245, 0.6F, 0.7F);
		}
		// Hole position for the client's score popup.
		sendFx(level, s.lane, points, ring, hx, hz, -1);
		if ("pocket".equals(ring)) {
			ArcadeProgress.onSkeePocket(player);
		}
		laneBe(level, s.lane, be -> be.setGame(true, player.method_5477().getString(), s.score,
				9 - s.resolved));

		class_2561 ringText = class_2561.method_43471("minigamesarcade.skee.ring." + ring);
		player.method_7353(class_2561.method_43469("minigamesarcade.skee.hud",
				s.resolved, 9, ringText, points, s.score).method_27692(
				points >= 50 ? class_124.field_1065 : points > 0 ? class_124.field_1060 : class_124.field_1080),
				true);

		// The run ends only once all 9 balls have been resolved, not just thrown.
		if (s.resolved >= 9) {
			finish(player, s);
		} else {
			sendState(player, s, true);
		}
	}

	private static void finish(@Nullable class_3222 player, Session s) {
		SESSIONS.remove(s.player);
		LANES.remove(laneKey(s.dimension, s.lane));
		if (player == null) {
			class_3218 l = SERVER == null ? null : SERVER.method_3847(s.dimension);
			if (l != null) {
				laneBe(l, s.lane, be -> be.setGame(false, "", s.score, 0));
			}
			return;
		}
		class_3218 level = player.method_51469();
		class_3218 laneLevel = level.method_8503().method_3847(s.dimension);
		if (laneLevel != null) {
			laneBe(laneLevel, s.lane, be -> be.setGame(false, player.method_5477().getString(), s.score, 0));
		}
		sendState(player, s, false);
		if (s.free) {
		}
		int tickets = ArcadeEconomy.skeeTickets(s.score);
		// Reaching the last SKEE_TIERS entry's minimum score triggers the bonus.
		if (s.score >= ArcadeEconomy.SKEE_TIERS.get(ArcadeEconomy.SKEE_TIERS.size() - 1).minScore()) {
			GambaCompat.bonus(player, GambaCompat.Occasion.TOP_TIER, s.free,
					class_2561.method_43471("minigamesarcade.gamba.source.skee_ball"));
		}

		// Tickets need a reachable machine; a walked-away player gets them on their person instead.
		boolean here = laneLevel == level && player.method_5707(class_243.method_24953(s.lane)) < 64.0;
		if (tickets > 0) {
			if (here) {
				spitTickets(level, player, s.lane, tickets + ArcadeNetworking.hypeBonus(player, tickets));
			} else {
				ArcadeNetworking.giveTickets(player, tickets);
			}
		}
		if (here) {
			sendFx(level, s.lane, s.score, "end", 8.0, 8.0, tickets);
			jingle(level, s.lane, tickets);
		}
		player.method_43496(class_2561.method_43469("minigamesarcade.skee.final", s.score, tickets)
				.method_27692(tickets > 0 ? class_124.field_1065 : class_124.field_1080));
		ArcadeGlobalScoresSavedData.get(level.method_8503()).submit("skee_ball", player.method_5477().getString(), s.score, level);
		ArcadeProgress.onSkeeBallFinished(player, s.score, tickets, s.free);
	}

	/** Quits the player's run: refunds the token if no ball was thrown yet, otherwise ends it with the score so far. */
	public static boolean quit(class_3222 player) {
		Session s = SESSIONS.get(player.method_5667());
		if (s == null) return false;
		// With no ball thrown, the run is cancelled outright and a paid token is refunded.
		if (s.thrown == 0) {
			SESSIONS.remove(s.player);
			LANES.remove(laneKey(s.dimension, s.lane));
			class_3218 l = player.method_37908().method_8503().method_3847(s.dimension);
			if (l != null) laneBe(l, s.lane, be -> be.setGame(false, "", 0, 0));
			sendState(player, s, false);
			if (!s.free) ArcadeSessions.refund(player, 1);
			return true;
		}
		// Discards the rolling ball so it doesn't land after the run has ended.
		if (s.inFlight != null
				&& player.method_51469().method_14190(s.inFlight) instanceof SkeeBallEntity ball) {
			ball.method_31472();
		}
		s.inFlight = null;
		finish(player, s);
		return true;
	}

	/** Little end-of-run melody — victory run when tickets were won, wah-wah otherwise. */
	private static void jingle(class_3218 level, class_2338 lane, int tickets) {
		float[] win = {1.0F, 1.26F, 1.5F, 2.0F, 1.5F, 2.0F};
		float[] lose = {1.0F, 0.84F, 0.7F};
		float[] notes = tickets > 0 ? win : lose;
		for (int i = 0; i < notes.length; i++) {
			float p = notes[i];
			schedule(level, 6 + i * 3, l -> l.method_8396(null, lane, tickets > 0
					? class_3417.field_18311.comp_349() : class_3417.field_14624.comp_349(), class_3419.field_15245, 0.8F, p));
		}
		// Runs paying 18 or more tickets get one extra note after the melody.
		if (tickets >= 18) {
			schedule(level, 6 + notes.length * 3, l -> l.method_8396(null, lane,
					class_3417.field_14709, class_3419.field_15245, 0.8F, 1.2F));
		}
	}

	/** Tickets pop out of the lane and fly toward the player. */
	private static void spitTickets(class_3218 level, class_3222 player, class_2338 lane, int tickets) {
		// Splits the tickets over at most 12 pops. Callers only pass this after tickets > 0, so
		// pops is never zero in the division. For example, 30 tickets gives pops 12, per 2 and
		// extra 6, which makes six pops of 3 and six of 2.
		int pops = Math.min(MAX_POPS, tickets);
		int per = tickets / pops;
		int extra = tickets % pops;
		UUID who = player.method_5667();
		class_2680 state = level.method_8320(lane);
		class_2350 f = state.method_26204() instanceof SkeeBallBlock
				? state.method_11654(SkeeBallBlock.FACING) : class_2350.field_11043;
		// Spawn slightly above the start block, offset toward the player's end.
		class_243 slot = class_243.method_24955(lane).method_1031(-f.method_10148() * 0.4, 0.7, -f.method_10165() * 0.4);

		for (int i = 0; i < pops; i++) {
			// The first extra pops each carry one more ticket, so the counts add up to tickets
			// exactly.
			final int count = per + (i < extra ? 1 : 0);
			// Pops are staggered three ticks apart.
			schedule(level, 10 + i * 3, l -> {
				class_3222 p = l.method_8503().method_3760().method_14602(who);
				class_1799 stack = new class_1799(ArcadeEconomy.prizeItem(), count);
				if (p == null) return; // offline: this pop is dropped
				// Too far away or in another dimension: the stack goes straight to them.
				if (p.method_37908() != l || p.method_5707(slot) > 100.0) {
					ArcadeNetworking.giveStack(p, stack);
					return;
				}
				class_243 to = p.method_19538().method_1031(0, 1.0, 0).method_1020(slot);
				class_243 v = to.method_1029().method_1021(0.18)
						.method_1031((l.method_8409().method_43058() - 0.5) * 0.08, 0.22, (l.method_8409().method_43058() - 0.5) * 0.08);
				class_1542 item = new class_1542(l, slot.field_1352, slot.field_1351, slot.field_1350, stack,
						v.field_1352, v.field_1351, v.field_1350);
				item.method_48349(who); // only the winner can pick it up
				item.method_6982(8);
				l.method_8649(item);
				l.method_43128(null, slot.field_1352, slot.field_1351, slot.field_1350, class_3417.field_15197,
						class_3419.field_15245, 0.5F, 1.6F + l.method_8409().method_43057() * 0.3F);
				l.method_14199(class_2398.field_11211, slot.field_1352, slot.field_1351, slot.field_1350, 2, 0.1, 0.05, 0.1, 0);
			});
		}
	}

	private static void tick(MinecraftServer server) {
		serverTicks++;
		// Kept so finish can reach the lane's level when the player is offline and can't supply
		// it.
		SERVER = server;
		if (!TASKS.isEmpty()) {
			// Due tasks are gathered first and run afterwards, since an action may call schedule
			// and add to TASKS mid-iteration. Tasks added while running wait for the next tick.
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
		if (SESSIONS.isEmpty()) return;
		long now = System.currentTimeMillis();
		// Copied to an array because finish removes the session from SESSIONS; removing while
		// iterating the live map's values would throw ConcurrentModificationException.
		for (Session s : SESSIONS.values().toArray(new Session[0])) {
			class_3222 player = server.method_3760().method_14602(s.player);
			if (player == null) {
				finish(null, s); // player gone → free the lane
				continue;
			}
			class_3218 level = server.method_3847(s.dimension);
			// Lane broken/replaced mid-run → the partial score stands instead of sitting wedged.
			boolean laneGone = level == null || !isStart(level, s.lane);
			boolean away = !player.method_37908().method_27983().equals(s.dimension)
					|| player.method_7325()
					|| player.method_5707(class_243.method_24953(s.lane)) > 64.0;
			// A session idle for more than 60 s is finished, keeping the score it has.
			if (!laneGone && !away && now - s.lastActivityMs <= 60_000) {
				// Ball never landed in time → count it as a miss.
				if (s.inFlight != null && now - s.inFlightSinceMs > 9_000) {
					s.inFlight = null;
					resolve(player, s, 0, "miss", 8.0, 8.0);
				}
				continue;
			}
			finish(player, s);
		}
	}
}
