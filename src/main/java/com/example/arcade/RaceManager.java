/*
 * Keeps the server-side race sessions for the race cabinet. use and open seat the player and send
 * the cabinet's boards and records to the screen. start checks the cabinet, track, seat, cooldown
 * and payment, then stores a Session under the player's id with a random token and seed. submit
 * finds that session by token and position, replays the sent inputs through RaceSim.replay, and
 * only pays out and updates boards and records when the replay, its tick count and the elapsed
 * wall time agree. The static maps are shared by all these calls, by abort, quit, the disconnect
 * hook and the tick sweep, so register must run once for the cleanup to happen.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.RaceCabinetBlock;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.entity.SeatEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.RaceNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side state for Pig Rush. The client drives the race; this only
 * tracks sessions and checks a submitted result before paying out.
 * {@link RaceSim#replay} re-derives the result from the recorded inputs,
 * which is what makes the checks possible.
 */
public final class RaceManager {
	/** A started race. */
	private static final class Session {
		final UUID player;
		final class_5321<class_1937> dimension;
		final class_2338 pos;
		final int track;
		final long seed;
		/**
		 * The cabinet's recorded inputs for this track at start time, or an empty array; submit
		 * passes this captured ghost, with seed and track, to the replay.
		 */
		final byte[] ghost;
		/**
		 * Never 0 (see start); submit and abort only act on the session when they quote this
		 * token.
		 */
		final long token;
		/**
		 * Wall-clock milliseconds, used both by submit's too-fast check and by the stale-session
		 * sweep in tick.
		 */
		final long startMs;
		/**
		 * Free races add nothing to the jackpot and never claim it, though they still earn
		 * tickets.
		 */
		final boolean free;

		Session(UUID player, class_5321<class_1937> dimension, class_2338 pos, int track,
				long seed, byte[] ghost, long token, long startMs, boolean free) {
			this.player = player;
			this.dimension = dimension;
			this.pos = pos;
			this.track = track;
			this.seed = seed;
			this.ghost = ghost;
			this.token = token;
			this.startMs = startMs;
			this.free = free;
		}
	}

	/**
	 * Tokens and seeds come from SecureRandom, so they can't be predicted from values seen in
	 * earlier races.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * At most one session per player: start overwrites any earlier one, and its fresh token makes
	 * requests quoting the old one fail in live.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/** Last accepted start per player, for the start cooldown. */
	private static final Map<UUID, Long> LAST_START = new HashMap<>();
	/**
	 * Incremented once per server tick, only so tick can act on every 100th call.
	 */
	private static long serverTicks;

	private RaceManager() {
	}

	/**
	 * Calling this twice would register tick twice, so serverTicks would advance twice per server
	 * tick. The disconnect hook clears both maps, so a rejoining player has no live race and no
	 * cooldown.
	 */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(RaceManager::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			SESSIONS.remove(handler.field_14140.method_5667());
			LAST_START.remove(handler.field_14140.method_5667());
		});
	}

	/**
	 * Only track 1 has its own board; every other index, including 0, shares the base id.
	 */
	public static String boardId(int track) {
		return track == 1 ? "pig_rush_lava" : "pig_rush";
	}

	// ── Open / sit / race ────────────────────────────────────────────────────

	/** True when the block is the cabinet's LOWER part. */
	private static boolean isMaster(class_1937 level, class_2338 pos) {
		// The block type is tested first, so PART is only read from a RaceCabinetBlock.
		class_2680 state = level.method_8320(pos);
		return state.method_26204() instanceof RaceCabinetBlock
				&& state.method_11654(RaceCabinetBlock.PART) == RaceCabinetBlock.Part.LOWER;
	}

	private static class_2350 facing(class_1937 level, class_2338 pos) {
		class_2680 state = level.method_8320(pos);
		// Falls back to a fixed direction when the block is no longer a cabinet, so seat positions
		// can still be computed.
		return state.method_26204() instanceof RaceCabinetBlock ? state.method_11654(RaceCabinetBlock.FACING) : class_2350.field_11043;
	}

	private static @Nullable RaceCabinetBlockEntity machine(class_3218 level, class_2338 pos) {
		// Null when the first check fails or the block entity isn't a cabinet; callers then use no
		// record names, 0 times and an empty ghost.
		return level.method_8477(pos) && level.method_8321(pos) instanceof RaceCabinetBlockEntity be ? be : null;
	}

	private static class_2338 seatPos(class_1937 level, class_2338 master) {
		return RaceCabinetBlock.partPos(master, facing(level, master), RaceCabinetBlock.Part.SEAT);
	}

	/** True when the player is currently sitting on this cabinet's seat. */
	public static boolean seated(class_3222 player, class_2338 master) {
		// The player's vehicle counts only when its position falls inside the seat block's box
		// widened by 0.1, so a seat at another cabinet doesn't count.
		return player.method_5854() instanceof SeatEntity seat
				&& new class_238(seatPos(player.method_37908(), master)).method_1014(0.1).method_1006(seat.method_19538());
	}

	/** True when a seat there has a passenger; trySit clears leftover empty ones. */
	private static boolean seatTaken(class_3218 level, class_2338 master) {
		// Any passenger counts, including this player; trySit checks seated first, so the player's
		// own seat never reads as busy.
		for (SeatEntity seat : level.method_18467(SeatEntity.class, new class_238(seatPos(level, master)))) {
			if (!seat.method_5685().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the player on the cabinet's seat, clearing stale empty seats first
	 * and taking the player off any other vehicle first. Returns false (with a
	 * message) when a real passenger holds the seat.
	 */
	private static boolean trySit(class_3222 player, class_2338 master) {
		if (seated(player, master)) {
			return true;
		}
		class_3218 level = player.method_51469();
		class_2338 seatPos = seatPos(level, master);
		if (seatTaken(level, master)) {
			player.method_7353(class_2561.method_43471("minigamesarcade.pig_rush.busy").method_27692(class_124.field_1061), true);
			return false;
		}
		// seatTaken was false, so every seat found here is empty and can be discarded before a new
		// one is spawned.
		for (SeatEntity stale : level.method_18467(SeatEntity.class, new class_238(seatPos))) {
			stale.method_31472();
		}
		if (player.method_5765()) {
			player.method_5848();
		}
		// The seat is centred on the seat block, 0.4375 above its base, with its yaw derived from
		// the cabinet's facing.
		SeatEntity seat = SeatEntity.create(level,
				seatPos.method_10263() + 0.5, seatPos.method_10264() + 0.4375, seatPos.method_10260() + 0.5);
		seat.method_36456(facing(level, master).method_10153().method_10144());
		level.method_8649(seat);
		// If mounting is refused the new seat is removed at once, so no empty seat is left behind;
		// only a log line is written, no chat message.
		if (!player.method_5873(seat, true)) {
			seat.method_31472();
			MiniGamesArcade.LOGGER.warn("Pig Rush: {} could not sit in the cabinet seat at {}",
					player.method_5477().getString(), seatPos);
			return false;
		}
		level.method_8396(null, seatPos, class_3417.field_14824, class_3419.field_15245,
				0.6F, 1.0F);
		return true;
	}

	/**
	 * Returns silently when the block isn't a cabinet's lower part or is out of reach. A failed
	 * sit still opens the screen unless the seat is busy: when mounting is refused, the seat has
	 * been removed, seatTaken is false and open runs.
	 */
	public static void use(class_3222 player, class_2338 master) {
		class_3218 level = player.method_51469();
		if (!isMaster(level, master) || !ArcadeNetworking.inReach(player, master)) {
			return;
		}
		if (!trySit(player, master) && seatTaken(level, master)) {
			return; // message already sent
		}
		open(player, master);
	}

	/** Opens the cabinet screen for the player. No money changes hands here;
	 * the cost is charged when the race actually starts. */
	public static void open(class_3222 player, class_2338 master) {
		// Builds one entry per RaceSim track: that track's top scores on this block's board, plus
		// the cabinet's record name and time, or "" and 0 when the block entity is missing. The 2
		// sent is the same number start charges through payPlay.
		class_3218 level = player.method_51469();
		ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
		List<List<ScoreEntry>> laps = new ArrayList<>();
		List<String> names = new ArrayList<>();
		int[] cs = new int[RaceSim.TRACKS.length];
		RaceCabinetBlockEntity be = machine(level, master);
		for (int t = 0; t < RaceSim.TRACKS.length; t++) {
			laps.add(data.top(master, boardId(t)));
			names.add(be != null ? be.recordName(t) : "");
			cs[t] = be != null ? be.recordCs(t) : 0;
		}
		level.method_8396(null, master, class_3417.field_18311.comp_349(), class_3419.field_15245,
				0.5F, 1.6F);
		ServerPlayNetworking.send(player, new RaceNetworking.OpenPayload(
				master.method_10062(), 2, laps, names, cs));
	}

	/** Sends a failure status back to the screen; zeros mean "nothing changed". */
	private static void reply(class_3222 player, RaceNetworking.StartPayload p, int status) {
		ServerPlayNetworking.send(player, new RaceNetworking.StartedPayload(
				p.pos(), status, 0L, p.track(), 0L, new byte[0], ""));
	}

	/**
	 * Nothing is charged until the position, track index, seat and cooldown checks all pass. A
	 * start 500 ms after the last accepted one (500 < 750) gets START_INVALID and costs nothing.
	 */
	public static void start(class_3222 player, RaceNetworking.StartPayload p) {
		class_3218 level = player.method_51469();
		class_2338 pos = p.pos();
		if (!level.method_8477(pos) || !isMaster(level, pos)
				|| p.track() < 0 || p.track() >= RaceSim.TRACKS.length) {
			reply(player, p, RaceNetworking.START_INVALID);
			return;
		}
		// An unseated player who is in reach is seated here, so starting a race can also sit them
		// down.
		if (!seated(player, pos) && !(ArcadeNetworking.inReach(player, pos) && trySit(player, pos))) {
			reply(player, p, RaceNetworking.START_NOT_SEATED);
			return;
		}
		long now = System.currentTimeMillis();
		Long last = LAST_START.get(player.method_5667());
		// LAST_START is only written for accepted starts, so rejected requests don't push the
		// cooldown back.
		if (last != null && now - last < 750L) {
			reply(player, p, RaceNetworking.START_INVALID);
			return;
		}

		// Creative operators race for free.
		boolean free = player.method_56992();
		if (!free && !ArcadeNetworking.payPlay(player, 2)) {
			reply(player, p, RaceNetworking.START_NO_FUNDS);
			return;
		}
		long token;
		// Failure replies carry token 0L, so a real token is drawn until it is nonzero and can't
		// be mistaken for one.
		do {
			token = RANDOM.nextLong();
		} while (token == 0L);
		long seed = RANDOM.nextLong();
		RaceCabinetBlockEntity be = machine(level, pos);
		byte[] ghost = be != null ? be.ghost(p.track()) : new byte[0];
		// The name is blank whenever there is no ghost to race against.
		String ghostName = ghost.length > 0 && be != null ? be.recordName(p.track()) : "";
		SESSIONS.put(player.method_5667(), new Session(player.method_5667(), level.method_27983(), pos.method_10062(),
				p.track(), seed, ghost, token, now, free));
		LAST_START.put(player.method_5667(), now);
		// Only paid races feed the shared jackpot.
		if (!free) {
			// Each paid start adds 4 to the server-wide jackpot.
			ArcadeJackpotSavedData.get(level.method_8503()).add(4);
		}
		ArcadeProgress.onRaceStarted(player, free);
		level.method_8396(null, pos, p.track() == 1 ? class_3417.field_23201 : class_3417.field_14615,
				class_3419.field_15245, 0.8F, 1.2F);
		ServerPlayNetworking.send(player,
				new RaceNetworking.StartedPayload(pos, free ? RaceNetworking.START_FREE : RaceNetworking.START_OK, token, p.track(), seed, ghost, ghostName));
	}

	// ── Finishing ────────────────────────────────────────────────────────────

	private static @Nullable Session live(class_3222 player, class_2338 pos, long token) {
		// All three must match: a stored session for this player, the same token and the same
		// cabinet position. A stale or mismatched request gets null and is ignored by its caller.
		Session s = SESSIONS.get(player.method_5667());
		return s != null && s.token == token && s.pos.equals(pos) ? s : null;
	}

	/** Drops the player's race, if any. Returns whether a race was actually live. */
	public static boolean quit(class_3222 player) {
		return SESSIONS.remove(player.method_5667()) != null;
	}

	public static void abort(class_3222 player, RaceNetworking.AbortPayload p) {
		// Requiring the matching token means an abort for an older race can't cancel a newer one.
		if (live(player, p.pos(), p.token()) != null) {
			SESSIONS.remove(player.method_5667());
		}
	}

	/**
	 * Settles a finished race. The submitted inputs are replayed server-side;
	 * the replay must finish, the inputs must cover the finish without running
	 * past it, and the wall-clock time can't beat the race itself.
	 */
	public static void submit(class_3222 player, RaceNetworking.SubmitPayload p) {
		Session s = live(player, p.pos(), p.token());
		if (s == null) {
			return;
		}
		// The session is removed before any check, so a token settles at most once, even when the
		// result is rejected.
		SESSIONS.remove(player.method_5667());
		MinecraftServer server = player.method_37908().method_8503();
		class_3218 level = server.method_3847(s.dimension);
		class_2338 pos = s.pos;
		long elapsed = System.currentTimeMillis() - s.startMs;

		RaceSim.Result r = RaceSim.replay(s.track, s.seed, s.ghost, p.inputs());
		String reason = null;
		// level is null when the server has no level for the stored dimension. The player must
		// still be in that dimension, the block must still be the cabinet's lower part, and the
		// value from method_5707 must not exceed 144.
		if (level == null || !player.method_37908().method_27983().equals(s.dimension)
				|| !isMaster(level, pos) || player.method_5707(class_243.method_24953(pos)) > 12 * 12) {
			reason = "left the cabinet";
		} else if (!r.finished()) {
			reason = "race not finished in the replay (" + p.inputs().length + " inputs)";
		} else if (r.ticks() != p.inputs().length) {
			reason = "inputs run past the finish (" + p.inputs().length + " for " + r.ticks() + " ticks)";
		} else if (elapsed < (r.ticks() * 50L + 3000L) * 0.8) {
			reason = "finished too quickly (" + elapsed + " ms for " + r.ticks() + " ticks)";
		}
		if (reason != null) {
			MiniGamesArcade.LOGGER.warn("Rejected Pig Rush race from {}: {}", player.method_5477().getString(), reason);
			// A rejected race gets place 0 and rank -1, and no tickets, scores or records are
			// given.
			ServerPlayNetworking.send(player,
					new RaceNetworking.ResultPayload(pos, 0, 0, 0, 0, 0, -1, false, false));
			return;
		}

		boolean won = r.place() == 1;
		// Par only counts for a win: second place at any time gives false, so neither the jackpot
		// nor the bonus fires.
		boolean underPar = won && r.timeCs() <= ArcadeEconomy.raceParCs(s.track);
		if (s.free) {
		}
		int tickets = ArcadeEconomy.raceTickets(r.place(), underPar);
		if (tickets > 0) {
			ArcadeNetworking.giveTickets(player, tickets);
		}
		int jackpot = 0;
		// Paid races only; free runs that beat par still get the bonus below, without a jackpot.
		if (underPar && !s.free) {
			jackpot = ArcadeNetworking.claimJackpot(player, "pig_rush",
					"minigamesarcade.game.pig_rush");
		}
		// The bonus fires on every beaten-par win, free or paid.
		if (underPar) {
			GambaCompat.bonus(player,
					jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
					s.free, class_2561.method_43471("minigamesarcade.game.pig_rush"));
		}

		String name = player.method_5477().getString();
		String board = boardId(s.track);
		// Both the cabinet's board and the global board rank the best lap converted by
		// raceLapScore, not the total race time.
		int lapScore = ArcadeEconomy.raceLapScore(r.bestLapCs());
		int lapRank = ArcadeScoresSavedData.get(level).submitBest(pos, board, name, lapScore);
		ArcadeGlobalScoresSavedData.get(server).submit(board, name, lapScore, level);

		// The cabinet keeps the fastest race time, and its inputs become the ghost.
		boolean newRecord = false;
		RaceCabinetBlockEntity be = machine(level, pos);
		// A stored time of 0 or less means no record yet, so the first finish always sets it;
		// later ones must be strictly faster, so a tie keeps the older holder.
		if (be != null && (be.recordCs(s.track) <= 0 || r.timeCs() < be.recordCs(s.track))) {
			be.setRecord(s.track, name, r.timeCs(), p.inputs());
			newRecord = true;
		}

		// Effects play one block above the cabinet position.
		class_243 at = class_243.method_24953(pos.method_10084());
		if (won) {
			level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_14709,
					class_3419.field_15245, 0.8F, 1.2F);
			level.method_14199(class_2398.field_11211, at.field_1352, at.field_1351 + 0.4, at.field_1350, 12, 0.4, 0.3, 0.4, 0.1);
		} else {
			// A losing race gets the lower 0.6 pitch only for fourth place.
			level.method_43128(null, at.field_1352, at.field_1351, at.field_1350, class_3417.field_18311.comp_349(), class_3419.field_15245,
					0.7F, r.place() == 4 ? 0.6F : 1.0F);
		}
		player.method_43496(class_2561.method_43469("minigamesarcade.pig_rush.final",
						class_2561.method_43471("minigamesarcade.pig_rush.place." + r.place()),
						ArcadeEconomy.formatRaceTime(r.timeCs()),
						ArcadeEconomy.formatRaceTime(r.bestLapCs()),
						tickets)
				.method_27692(won ? class_124.field_1065 : class_124.field_1080));
		if (newRecord) {
			player.method_43496(class_2561.method_43471("minigamesarcade.pig_rush.new_record")
					.method_27692(class_124.field_1075));
		}
		// Progress is told the combined payout, tickets plus any jackpot.
		ArcadeProgress.onRaceFinished(player, s.track, r.place(), r.timeCs(), tickets + jackpot);
		ServerPlayNetworking.send(player, new RaceNetworking.ResultPayload(pos, r.place(), r.timeCs(),
				r.bestLapCs(), tickets, jackpot, lapRank, newRecord, underPar));
	}

	// ── Housekeeping ─────────────────────────────────────────────────────────

	/** Every 100 ticks, drops sessions that have run longer than any race can. */
	private static void tick(MinecraftServer server) {
		// Every 100th tick, sessions whose start is more than 303000 ms old are dropped, after
		// which submit or abort for them finds nothing.
		serverTicks++;
		if (serverTicks % 100 != 0 || SESSIONS.isEmpty()) {
			return;
		}
		long now = System.currentTimeMillis();
		long max = 303000L;
		SESSIONS.values().removeIf(s -> now - s.startMs > max);
	}
}
