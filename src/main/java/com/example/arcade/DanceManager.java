package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.DanceMachineBlock;
import com.example.network.DanceNetworking;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of Dance Dash: opens the song menu when a player steps onto a pad, starts runs,
 * rate-limits the steps reported during play, and validates and settles submitted results.
 */
public final class DanceManager {
	/**
	 * One run on one pad.
	 *
	 * @param player       the only player allowed to step on it
	 * @param pos          the pad
	 * @param entry        the song
	 * @param difficulty   the difficulty played
	 * @param token        proof the run is real (a step with a wrong token is ignored)
	 * @param startMs      wall-clock start, used to reject finishes that came too early or too late
	 */
	private static final class Session {
		final UUID player;
		final net.minecraft.class_5321<net.minecraft.class_1937> dimension;
		final net.minecraft.class_2338 pos;
		final DanceSongs.Entry entry;
		final DanceChart.Difficulty difficulty;
		final long token;
		final long startMs;
		final boolean free;

		/**
		 * Steps accepted by step(). submit rejects a run whose step count is below 60% of its
		 * claimed hits, rounded down. For example, 10 hits need at least 6 steps.
		 */
		int steps;
		/**
		 * The step rate limit uses fixed one-second windows. This starts at 0, so the first step
		 * always opens a fresh window.
		 */
		long windowStartMs;
		int windowSteps;
		/**
		 * Stays 0 until the first accepted step, so the crouch never starts before the player has
		 * stepped.
		 */
		long lastStepMs;
		/**
		 * Mirrors the crouch state last set on the player. tick changes it only on a transition,
		 * and end clears it.
		 */
		boolean bobbing;
		/**
		 * Counts lane-1 steps only, because the check in step() stops before it when the lane is
		 * not 1. An even count gives the off hand, an odd count the main hand.
		 */
		int swings;

		Session(UUID player, net.minecraft.class_5321<net.minecraft.class_1937> dimension,
						net.minecraft.class_2338 pos, DanceSongs.Entry entry,
						DanceChart.Difficulty difficulty, long token, long startMs, boolean free) {
			this.player = player;
			this.dimension = dimension;
			this.pos = pos;
			this.entry = entry;
			this.difficulty = difficulty;
			this.token = token;
			this.startMs = startMs;
			this.free = free;
		}
	}

	/** Source of unguessable run tokens. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Active runs by player. */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();

	/** Player → server tick they were last seen standing on a pad, so the menu opens only when they step on afresh. */
	private static final Map<UUID, Long> ON_PAD = new HashMap<>();

	/** Dimension + pad → runner, so one pad can't be played twice at once. */
	private static final Map<String, UUID> MACHINES = new HashMap<>();

	/** Last {@link System#currentTimeMillis()} each player started a song — starts are rate-limited. */
	private static final Map<UUID, Long> LAST_START = new HashMap<>();

	/**
	 * Only ever incremented by tick(). ON_PAD compares against it to tell a fresh step onto a pad
	 * from standing still.
	 */
	private static long serverTicks;

	private DanceManager() {
	}

	private static String key(net.minecraft.class_5321<net.minecraft.class_1937> dim,
														net.minecraft.class_2338 pos) {
		// Every write to and removal from MACHINES goes through this, so a given dimension and pad
		// always give the same key.
		return dim + "@" + pos.method_10063();
	}

	/** Wires the song loader, the tick loop and the disconnect cleanup. */
	public static void register() {
		DanceSongs.register();
		ServerTickEvents.END_SERVER_TICK.register(DanceManager::tick);
		// Dropping LAST_START means a player who reconnects is not held by the 750 ms start limit.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			UUID id = handler.field_14140.method_5667();
			ON_PAD.remove(id);
			LAST_START.remove(id);
			Session s = SESSIONS.get(id);
			if (s != null) {
				// With no player passed, end looks the player up itself.
				end(server, s, null);
			}
		});
	}

	// ===== the pad =====

	/** Whether {@code pos} is the pad part of a dance machine. */
	public static boolean isPad(net.minecraft.class_1937 level, net.minecraft.class_2338 pos) {
		net.minecraft.class_2680 state = level.method_8320(pos);
		return state.method_26204() instanceof com.example.block.DanceMachineBlock
				&& state.method_11654(com.example.block.DanceMachineBlock.PART) == DanceMachineBlock.Part.PAD;
	}

	/** The facing of the machine at {@code pos} ({@link net.minecraft.class_2350#field_11043} when not a dance machine). */
	private static net.minecraft.class_2350 facing(net.minecraft.class_1937 level, net.minecraft.class_2338 pos) {
		net.minecraft.class_2680 state = level.method_8320(pos);
		return state.method_26204() instanceof com.example.block.DanceMachineBlock
				? state.method_11654(com.example.block.DanceMachineBlock.FACING)
				: net.minecraft.class_2350.field_11043;
	}

	/** Runs {@code action} on the machine's block entity, if loaded. */
	private static void machine(net.minecraft.class_3218 level, net.minecraft.class_2338 pos,
															java.util.function.Consumer<com.example.block.entity.DanceMachineBlockEntity> action) {
		if (level.method_8477(pos) && level.method_8321(pos) instanceof com.example.block.entity.DanceMachineBlockEntity be) {
			action.accept(be);
		}
	}

	/** Centre of the block above the one the pad faces, where the result effects play. */
	private static net.minecraft.class_243 screenPos(net.minecraft.class_3218 level, net.minecraft.class_2338 pad) {
		net.minecraft.class_2350 dir = facing(level, pad);
		return net.minecraft.class_243.method_24953(pad.method_10093(dir).method_10084());
	}

	/**
	 * One entry per song and difficulty that has a score on this pad. The first board entry is
	 * taken as the best, and songs follow catalogue order.
	 */
	private static java.util.List<com.example.block.entity.DanceMachineBlockEntity.Best> bests(
			net.minecraft.class_3218 level, net.minecraft.class_2338 pos) {
		com.example.arcade.ArcadeScoresSavedData data = com.example.arcade.ArcadeScoresSavedData.get(level);
		java.util.List<com.example.block.entity.DanceMachineBlockEntity.Best> out = new java.util.ArrayList<>();
		for (com.example.arcade.DanceSongs.Entry entry : com.example.arcade.DanceSongs.all()) {
			for (com.example.arcade.DanceChart.Difficulty difficulty : com.example.arcade.DanceChart.Difficulty.values()) {
				java.util.List<com.example.arcade.ScoreEntry> top =
						data.top(pos, com.example.arcade.DanceSongs.boardKey(entry.song().id(), difficulty));
				if (!top.isEmpty()) {
					out.add(new com.example.block.entity.DanceMachineBlockEntity.Best(
							entry.song().title(), difficulty.ordinal(), top.get(0).name(), top.get(0).score()));
				}
			}
		}
		return out;
	}

	// ===== protocol =====

	/**
	 * Sends the song menu for the pad at {@code pos}, unless the player is already dancing or
	 * the machine is taken.
	 */
	public static void open(net.minecraft.class_3222 player, net.minecraft.class_2338 pos) {
		net.minecraft.class_3218 level = player.method_51469();
		if (!isPad(level, pos) || !com.example.network.ArcadeNetworking.inReach(player, pos)) {
			return;
		}
		// The tick loop already skips dancing players, but open is public and is also checked
		// here.
		Session own = SESSIONS.get(player.method_5667());
		if (own != null) {
			return; // Already dancing somewhere.
		}
		UUID owner = MACHINES.get(key(level.method_27983(), pos));
		if (owner != null) {
			player.method_7353(net.minecraft.class_2561.method_43471("minigamesarcade.dance.busy")
					.method_27692(net.minecraft.class_124.field_1061), true);
			return;
		}
		// Return an active machine to its idle screen before showing the menu.
		machine(level, pos, be -> {
			// The pad has no owner in MACHINES by this point, so an active screen belongs to no
			// live run.
			if (be.active()) {
				be.idle(bests(level, pos));
			}
		});
		java.util.List<com.example.arcade.DanceSongs.Entry> all = com.example.arcade.DanceSongs.all();
		if (all.isEmpty()) {
			player.method_7353(net.minecraft.class_2561.method_43471("minigamesarcade.dance.no_songs")
					.method_27692(net.minecraft.class_124.field_1061), true);
			return;
		}

		com.example.arcade.ArcadeScoresSavedData data = com.example.arcade.ArcadeScoresSavedData.get(level);
		java.util.List<com.example.network.DanceNetworking.SongInfo> songs = new java.util.ArrayList<>();
		java.util.Map<String, java.util.List<com.example.arcade.ScoreEntry>> tops = new java.util.HashMap<>();
		for (com.example.arcade.DanceSongs.Entry entry : all) {
			com.example.arcade.DanceChart.Song s = entry.song();
			// Indexed by difficulty ordinal. A difficulty without a chart keeps level 0 and step
			// count 0.
			int[] levels = new int[3];
			int[] steps = new int[3];
			for (com.example.arcade.DanceChart.Difficulty difficulty : com.example.arcade.DanceChart.Difficulty.values()) {
				com.example.arcade.DanceChart.Chart c = s.chart(difficulty);
				if (c == null) {
					continue;
				}
				levels[difficulty.ordinal()] = c.level();
				steps[difficulty.ordinal()] = c.size();
				java.util.List<com.example.arcade.ScoreEntry> top =
						data.top(pos, com.example.arcade.DanceSongs.boardKey(s.id(), difficulty));
				if (!top.isEmpty()) {
					// Keyed "songId/difficultyKey", and only for boards that have at least one
					// score.
					tops.put(s.id() + "/" + difficulty.key(), top);
				}
			}
			// BPM and length are rounded to whole numbers. For example, 95 500 ms becomes 96 s.
			songs.add(new com.example.network.DanceNetworking.SongInfo(s.id(), s.title(), s.artist(),
					(int) Math.round(s.bpm()), (int) Math.round(s.lengthMs() / 1000.0), levels, steps));
		}
		level.method_8396(null, pos, net.minecraft.class_3417.field_18311.comp_349(),
				net.minecraft.class_3419.field_15245, 0.5f, 1.8f);
		net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
				new com.example.network.DanceNetworking.OpenPayload(pos.method_10062(), songs, tops));
	}

	/** Tells the client the run can't begin, with a status code. */
	private static void reply(net.minecraft.class_3222 player,
														com.example.network.DanceNetworking.StartPayload payload, int status) {
		// Failures carry token 0 and no song text. A real run never gets token 0.
		net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
				new com.example.network.DanceNetworking.StartedPayload(
						payload.pos(), status, 0L, payload.song(), payload.difficulty(), ""));
	}

	/**
	 * Starts a run after validating the request. The checks run in order, and the first one to
	 * fail picks the status sent back. Payment and LAST_START happen only after every check
	 * passes, so a rejected request costs nothing and doesn't count towards the start limit.
	 */
	public static void start(net.minecraft.class_3222 player,
													 com.example.network.DanceNetworking.StartPayload payload) {
		net.minecraft.class_3218 level = player.method_51469();
		net.minecraft.class_2338 pos = payload.pos();
		if (!level.method_8477(pos) || !isPad(level, pos)
				|| !com.example.network.ArcadeNetworking.inReach(player, pos)
				|| SESSIONS.containsKey(player.method_5667())) {
			reply(player, payload, DanceNetworking.START_INVALID);
			return;
		}
		if (MACHINES.containsKey(key(level.method_27983(), pos))) {
			reply(player, payload, DanceNetworking.START_BUSY);
			return;
		}
		com.example.arcade.DanceSongs.Entry entry = com.example.arcade.DanceSongs.get(payload.song());
		// The index is range-checked here before byIndex is called on it.
		if (entry == null || payload.difficulty() < 0 || payload.difficulty() > 2
				|| entry.song().chart(com.example.arcade.DanceChart.Difficulty.byIndex(payload.difficulty())) == null) {
			reply(player, payload, DanceNetworking.START_NO_SONG);
			return;
		}

		long now = System.currentTimeMillis();
		Long last = LAST_START.get(player.method_5667());
		// Starts are limited to one per 750 ms. For example, after a start at t = 1000, a retry at
		// 1700 is refused and one at 1750 is accepted.
		if (last != null && now - last < 750) {
			reply(player, payload, DanceNetworking.START_INVALID);
			return;
		}

		boolean free = player.method_56992();
		// Free runs skip payment here, the jackpot contribution below and the jackpot claim in
		// submit.
		if (!free && !com.example.network.ArcadeNetworking.payPlay(player, 2)) {
			reply(player, payload, DanceNetworking.START_NO_FUNDS);
			return;
		}

		long token;
		// 0 is the token used in failure replies, so it is redrawn.
		do {
			token = RANDOM.nextLong();
		} while (token == 0);

		DanceChart.Difficulty d = DanceChart.Difficulty.byIndex(payload.difficulty());
		Session s = new Session(player.method_5667(), level.method_27983(), pos.method_10062(), entry,
				d, token, now, free);
		// SESSIONS and MACHINES are always written together here and cleared together in end.
		SESSIONS.put(player.method_5667(), s);
		MACHINES.put(key(level.method_27983(), pos), player.method_5667());
		LAST_START.put(player.method_5667(), now);

		if (!free) {
			com.example.arcade.ArcadeJackpotSavedData.get(level.method_8503()).add(4);
		}
		com.example.arcade.ArcadeProgress.onDanceStarted(player, free);

		// Stand the player on the pad, facing the machine.
		putOnPad(player, level, pos);

		machine(level, pos, be -> be.start(player.method_5477().getString(), entry.song().title(),
				d.ordinal(), level.method_8510() + 60L, (long) entry.song().lengthMs()));
		level.method_8396(null, pos, net.minecraft.class_3417.field_14627, net.minecraft.class_3419.field_15245,
				0.6f, 1.5f);
		net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
				new com.example.network.DanceNetworking.StartedPayload(pos,
						free ? DanceNetworking.START_FREE : DanceNetworking.START_OK,
						token, entry.song().id(), d.ordinal(), entry.json()));
	}

	/** Moves the player onto the pad facing the machine, unless already there or the way is blocked. */
	private static void putOnPad(net.minecraft.class_3222 player, net.minecraft.class_3218 level,
															 net.minecraft.class_2338 pos) {
		net.minecraft.class_2350 dir = facing(level, pos);
		// The target is the pad's centre column, 0.1875 (3/16 of a block) above its base.
		net.minecraft.class_243 target = new net.minecraft.class_243(
				pos.method_10263() + 0.5, pos.method_10264() + 0.1875, pos.method_10260() + 0.5);
		// Already within 0.05 blocks (squared distance under 0.0025) and within 1 degree of the
		// machine's yaw, so no move is needed.
		if (player.method_19538().method_1025(target) < 0.05 * 0.05
				&& Math.abs(player.method_36454() - dir.method_10144()) < 1.0f) {
			return;
		}
		// The player's box is shifted by the full offset. If that space collides, the player is
		// left where they stand.
		if (!level.method_8587(player,
				player.method_5829().method_997(target.method_1020(player.method_19538())))) {
			return;
		}
		// Pitch is kept in [-10, 30]. For example, looking down at 80 becomes 30.
		player.field_13987.method_14363(target.field_1352, target.field_1351, target.field_1350,
				dir.method_10144(), Math.max(-10.0f, Math.min(30.0f, player.method_36455())));
	}

	/** The run, if {@code player} is playing it at {@code pos} with {@code token}. */
	@Nullable
	private static Session live(net.minecraft.class_3222 player, net.minecraft.class_2338 pos, long token) {
		Session s = SESSIONS.get(player.method_5667());
		// A stale token or another pad gives null, so packets from an ended or replaced run are
		// ignored.
		return s == null || s.token != token || !s.pos.equals(pos) ? null : s;
	}

	/**
	 * One step during a run. Accepted at most 30 times per second; swings an arm and broadcasts
	 * the judgement to players within 48 blocks.
	 */
	public static void step(net.minecraft.class_3222 player,
													com.example.network.DanceNetworking.StepPayload payload) {
		Session s = live(player, payload.pos(), payload.token());
		// Lanes 0 to 3 only.
		if (s == null || payload.lane() < 0 || payload.lane() >= 4) {
			return;
		}
		long now = System.currentTimeMillis();
		// Once a second has passed since the window opened, the count restarts at this step.
		if (now - s.windowStartMs >= 1000) {
			s.windowStartMs = now;
			s.windowSteps = 0;
		}
		// A dropped step counts neither towards steps nor towards lastStepMs, so it keeps neither
		// the anti-cheat count nor the crouch going.
		if (++s.windowSteps > 30) {
			return;
		}

		s.steps++;
		s.lastStepMs = now;

		// Off hand for lane 0, alternating hands for lane 1, main hand otherwise.
		boolean left = payload.lane() == 0 || (payload.lane() == 1 && (s.swings++ & 1) == 0);
		player.method_23667(left ? net.minecraft.class_1268.field_5810 : net.minecraft.class_1268.field_5808, false);

		net.minecraft.class_3218 level = player.method_51469();
		// Clamp the client's values before fanning them out to other players.
		int judge = Math.max(-1, Math.min(3, payload.judge()));
		// The judgement, combo, score and life values are clamped to fixed ranges. They are only
		// shown to other players; settlement recomputes everything from the submitted results.
		DanceNetworking.StepFxPayload fx = new DanceNetworking.StepFxPayload(
				s.pos, payload.lane(), judge, Math.max(0, payload.combo()),
				Math.max(0, Math.min(1_000_000, payload.score())), Math.max(0, Math.min(1000, payload.life())));
		net.minecraft.class_243 center = net.minecraft.class_243.method_24953(s.pos);
		for (net.minecraft.class_3222 other : level.method_18456()) {
			// The 48-block radius is compared squared (2304). Clients that can't receive the
			// payload are skipped.
			if (other.method_5707(center) < 48.0 * 48.0
					&& net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(other, DanceNetworking.StepFxPayload.TYPE)) {
				net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(other, fx);
			}
		}
	}

	/** Ends the player's run with no result; false if there was none. */
	public static boolean quit(net.minecraft.class_3222 player) {
		Session s = SESSIONS.get(player.method_5667());
		if (s == null) {
			return false;
		}
		end(player.method_37908().method_8503(), s, player);
		return true;
	}

	/** The client abandoned its run. */
	public static void abort(net.minecraft.class_3222 player,
													 com.example.network.DanceNetworking.AbortPayload payload) {
		Session s = live(player, payload.pos(), payload.token());
		if (s != null) {
			end(player.method_37908().method_8503(), s, player);
		}
	}

	// ===== settlement =====

	/**
	 * A run finished. The verdict is recomputed from the judgements the client sent and checked
	 * against the run's timing before anything is paid out or recorded.
	 */
	public static void submit(net.minecraft.class_3222 player,
														com.example.network.DanceNetworking.SubmitPayload payload) {
		Session s = live(player, payload.pos(), payload.token());
		if (s == null) {
			return;
		}
		net.minecraft.server.MinecraftServer server = player.method_37908().method_8503();
		// The run ends before any check, so a rejected submit still ends it, and a second submit
		// with the same token finds no session.
		end(server, s, player);

		// This can be null if the dimension is gone, and the first check below rejects that case.
		net.minecraft.class_3218 level = server.method_3847(s.dimension);
		net.minecraft.class_2338 pos = s.pos;
		com.example.arcade.DanceChart.Song song = s.entry.song();
		com.example.arcade.DanceChart.Chart chart = song.chart(s.difficulty);
		String reason = null;

		long elapsed = System.currentTimeMillis() - s.startMs;
		DanceRules.Verdict verdict = DanceRules.replay(chart, s.difficulty, payload.results());
		int hits = DanceRules.hits(payload.results());
		// The checks run in order, and the first failure gives the logged reason. The 12-block
		// limit matches the one the tick loop enforces.
		if (level == null || !player.method_37908().method_27983().equals(s.dimension)
				|| !isPad(level, pos) || player.method_5707(net.minecraft.class_243.method_24953(pos)) > 12.0 * 12.0) {
			reason = "left the machine";
		} else if (!verdict.valid()) {
			reason = verdict.reason();
		} else if (elapsed < DanceRules.minElapsedMs(chart, payload.results().length)) {
			reason = "finished too quickly (" + elapsed + " ms)";
		} else if (elapsed > DanceRules.maxElapsedMs(song)) {
			reason = "took too long (" + elapsed + " ms)";
		} else if (s.steps < Math.floor(hits * 0.6)) {
			reason = "only " + s.steps + " live steps for " + hits + " hits";
		} else if (DanceRules.uniformTiming(payload.results())) {
			reason = "identical timing on every step";
		}
		if (reason != null) {
			MiniGamesArcade.LOGGER.warn("Rejected Dance Dash run from {} on {} [{}]: {}",
					player.method_5477().getString(), song.id(), s.difficulty.key(), reason);
			// A rejected run gets grade -1, rank -1 and an empty board.
			net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
					new com.example.network.DanceNetworking.ResultPayload(pos, false,
							0, -1, 0, 0, -1, false, java.util.List.of()));
			return;
		}

		DanceRules.Tally tally = verdict.tally();
		int score = tally.score();
		int grade = tally.gradeIndex();
		boolean failed = tally.failed;
		boolean fc = tally.fullCombo();
		int d = s.difficulty.ordinal();

		int tickets = ArcadeEconomy.ddrTickets(d, grade, fc, failed);
		if (tickets > 0) {
			com.example.network.ArcadeNetworking.giveTickets(player, tickets);
		}
		// The jackpot is only for paid runs at the jackpot tier.
		int jackpot = 0;
		// Free runs can still earn tickets but never the jackpot.
		if (!s.free && ArcadeEconomy.ddrJackpotTier(d, grade, failed)) {
			jackpot = com.example.network.ArcadeNetworking.claimJackpot(player, "dance_dash",
					"minigamesarcade.game.dance_dash");
		}
		// The top grade earns a bonus.
		if (!failed && grade == 0) {
			GambaCompat.bonus(player, ArcadeEconomy.ddrJackpotTier(d, grade, failed)
					? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER, s.free,
					net.minecraft.class_2561.method_43471("minigamesarcade.game.dance_dash"));
		}

		String name = player.method_5477().getString();
		String board = DanceSongs.boardKey(song.id(), s.difficulty);
		com.example.arcade.ArcadeScoresSavedData data =
				com.example.arcade.ArcadeScoresSavedData.get(level);
		// Only positive scores reach the pad's board and the global board. Rank 0 means a new top
		// score on this pad.
		int rank = score > 0 ? data.submit(pos, board, name, score) : -1;
		if (score > 0) {
			com.example.arcade.ArcadeGlobalScoresSavedData.get(server)
					.submit("dance_dash", name, score, level);
		}
		// Best grade per difficulty, stored so that a higher value is a better grade.
		if (!failed && grade >= 0) {
			// Grade index 0 is the top grade, so 100 - grade turns it into a higher-is-better
			// value. For example, grade 0 is stored as 100 and grade 2 as 98.
			com.example.arcade.ArcadePlayerBestsSavedData.get(server)
					.record(name, "dance_dash.grade." + d, 100 - grade);
		}
		java.util.List<com.example.arcade.ScoreEntry> top = data.top(pos, board);

		// end already put the machine back to idle at the top of submit. This runs afterwards, so
		// the result is what stays on screen.
		machine(level, pos, be -> be.finish(name, song.title(), d, score, grade, bests(level, pos)));
		com.example.arcade.ArcadeProgress.onDanceFinished(player, tally.cleared(), fc,
				tally.allPerfect() && s.difficulty == com.example.arcade.DanceChart.Difficulty.HARD, tickets + jackpot);

		net.minecraft.class_243 at = screenPos(level, pos);
		if (failed) {
			level.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
					net.minecraft.class_3417.field_14624.comp_349(), net.minecraft.class_3419.field_15245, 0.9f, 0.6f);
		} else {
			level.method_43128(null, at.field_1352, at.field_1351, at.field_1350,
					grade <= 1 ? net.minecraft.class_3417.field_14709 : net.minecraft.class_3417.field_14725.comp_349(),
					net.minecraft.class_3419.field_15245, 0.8f, 1.2f);
			level.method_14199(fc ? net.minecraft.class_2398.field_11220 : net.minecraft.class_2398.field_11211,
					at.field_1352, at.field_1351 + 0.6, at.field_1350, fc ? 30 : 10, 0.4, 0.4, 0.4, 0.2);
		}
		String gradeText = DanceRules.grade(grade);
		player.method_43496(net.minecraft.class_2561.method_43469("minigamesarcade.dance.final",
						song.title(), net.minecraft.class_2561.method_43471("minigamesarcade.dance.diff." + s.difficulty.key()),
						gradeText, score, tally.maxCombo, tickets)
				.method_27692(failed ? net.minecraft.class_124.field_1080 : net.minecraft.class_124.field_1065));
		if (rank == 0) {
			player.method_43496(net.minecraft.class_2561.method_43471("minigamesarcade.dance.high_score")
					.method_27692(net.minecraft.class_124.field_1075));
		}
		net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
				new com.example.network.DanceNetworking.ResultPayload(pos, true,
						score, grade, tickets, jackpot, rank, fc, top));
	}

	// ===== the clock =====

	/**
	 * Ends a run: frees the machine, stops the player's bobbing and returns the machine to its
	 * idle screen. Any winnings are settled by the caller.
	 */
	private static void end(net.minecraft.server.MinecraftServer server, Session s,
													@org.jetbrains.annotations.Nullable net.minecraft.class_3222 player) {
		// Both maps are cleared even when the player or level is gone, so the pad is always freed.
		SESSIONS.remove(s.player);
		MACHINES.remove(key(s.dimension, s.pos));
		net.minecraft.class_3222 online = player != null ? player
				: server.method_3760().method_14602(s.player);
		if (online != null && s.bobbing) {
			online.method_5660(false);
		}
		// Cleared even when the player is offline, so the session never holds a stale crouch
		// state.
		s.bobbing = false;
		net.minecraft.class_3218 level = server.method_3847(s.dimension);
		if (level != null) {
			machine(level, s.pos, be -> be.idle(bests(level, s.pos)));
		}
	}

	private static void tick(net.minecraft.server.MinecraftServer server) {
		serverTicks++;

		// Every 4 ticks, open the menu for players who have just stepped onto a pad, unless they
		// are sneaking or already dancing.
		if (serverTicks % 4 == 0) {
			// Checked every 4 ticks. A gap of more than 8 ticks since the last sighting means at
			// least one check found the player off the pad. For example, sightings at 100 and 104
			// don't open the menu, but 100 and then 112 does.
			for (net.minecraft.class_3222 player : server.method_3760().method_14571()) {
				if (player.method_7325()) {
					continue;
				}
				net.minecraft.class_2338 at = player.method_24515();
				net.minecraft.class_3218 level = player.method_51469();
				if (player.method_24828() && level.method_8477(at) && isPad(level, at)) {
					// Recorded even while sneaking or dancing. A player who finishes a run while
					// still on the pad has to step off and back on before the menu reopens.
					Long last = ON_PAD.put(player.method_5667(), serverTicks);
					if ((last == null || serverTicks - last > 8)
							&& !player.method_5715() && !SESSIONS.containsKey(player.method_5667())) {
						open(player, at);
					}
				}
			}
		}

		if (SESSIONS.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		// end removes entries from SESSIONS during this loop, so iterating a copy avoids a
		// ConcurrentModificationException from the map's view.
		for (Session s : SESSIONS.values().toArray(new Session[0])) {
			net.minecraft.class_3222 player = server.method_3760().method_14602(s.player);
			net.minecraft.class_3218 level = server.method_3847(s.dimension);
			// Five seconds of grace beyond the song's maximum before a silent run is ended.
			if (player == null || level == null || !isPad(level, s.pos)
					|| now - s.startMs > DanceRules.maxElapsedMs(s.entry.song()) + 5_000
					|| !player.method_37908().method_27983().equals(s.dimension)
					|| player.method_5707(net.minecraft.class_243.method_24953(s.pos)) > 12.0 * 12.0) {
				// Walked off, timed out, or left the dimension.
				end(server, s, player);
				continue;
			}

			// Crouch on the beat while the player keeps stepping, after the 3 s lead-in.
			double songMs = now - s.startMs - 3000L;
			// Negative during the 3 s lead-in. The crouch also stops once 1.5 s pass without an
			// accepted step.
			boolean dancing = songMs >= 0 && now - s.lastStepMs < 1_500;
			boolean down = false;
			if (dancing) {
				double beats = songMs / s.entry.song().beatMs();
				// Crouched for the first 35% of each beat. For example, with a 500 ms beat that is
				// 0 to 175 ms.
				down = beats - Math.floor(beats) < 0.35;
			}
			// The player is only updated when the state changes.
			if (down != s.bobbing) {
				s.bobbing = down;
				player.method_5660(down);
			}
		}
	}

}
