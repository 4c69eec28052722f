/*
 * Runs live two-player arcade duels on the server, from the chat challenge through the per-tick
 * match loop to payouts. A challenge sits in PENDING, keyed by the target, until it is accepted,
 * denied or expires after 30 seconds. Accepting takes one play token from each non-free player and
 * registers the match in MATCHES and PLAYER_MATCH, which finish clears together. The end-of-tick
 * handler runs the countdown, steps each match, sends its state to both players and ends the match
 * on a forfeit, a broken cabinet or a result. Each match reaches finish at most once, which
 * settles refunds or the prize.
 */
package com.example.duel;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.network.ArcadeNetworking;
import com.example.network.DuelNetworking;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Server side of live duels: challenges, accepting and denying, the per-tick simulation
 * of running matches and the payouts or refunds when a match ends.
 */
public final class DuelManager {
	/**
	 * Result code for a match that ends with every stake refunded; kept apart from the sides 0 and
	 * 1, DRAW (-1) and RUNNING (-2).
	 */
	public static final int CANCELLED = -3;

	private DuelManager() {
	}

	/**
	 * Keyed by the challenged player, so each player holds at most one incoming challenge and a
	 * newer one replaces the older.
	 */
	private static final Map<UUID, Pending> PENDING = new HashMap<>();
	/** Anti-spam: one challenge per sender every three seconds. */
	private static final Map<UUID, Long> LAST_CHALLENGE = new HashMap<>();
	/**
	 * Running matches by id; an entry here and the two PLAYER_MATCH entries for its players are
	 * added in accept and removed in finish.
	 */
	private static final Map<Integer, DuelMatch> MATCHES = new HashMap<>();
	/**
	 * Maps each player in a running match to that match's id; inMatch, input and leave look
	 * players up here.
	 */
	private static final Map<UUID, Integer> PLAYER_MATCH = new HashMap<>();
	// Caps how many inputs a player may send per tick
	private static final int MAX_INPUTS_PER_TICK = 10;
	/**
	 * Inputs received from each player during the current tick; tick clears it first, so the cap
	 * applies per tick.
	 */
	private static final Map<UUID, Integer> INPUTS = new HashMap<>();
	/**
	 * Source of each match's random seed, which the match uses for its own game randomness.
	 */
	private static final SecureRandom SEEDS = new SecureRandom();
	/**
	 * Incremented before DuelMatch.create is called, so an id is used up even when create returns
	 * null.
	 */
	private static int nextId = 1;

	/**
	 * Keeps the cabinet's dimension and position so accept can check them again when the target
	 * answers; at is the creation time in milliseconds.
	 */
	private record Pending(UUID from, UUID to, String game, class_5321<class_1937> dimension,
						   class_2338 pos, long at) {
	}

	/**
	 * Hooks the tick loop, disconnect handling and shutdown handling into the server events; each
	 * call adds another set of handlers.
	 */
	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(DuelManager::tick);

		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			UUID id = handler.field_14140.method_5667();
			// Drops both the challenge waiting for the leaving player and every challenge that
			// player sent.
			PENDING.remove(id);
			PENDING.values().removeIf(pending -> pending.from().equals(id));
			Integer matchId = PLAYER_MATCH.get(id);
			if (matchId != null && MATCHES.containsKey(matchId)) {
				// A disconnect forfeits the match
				DuelMatch match = MATCHES.get(matchId);
				// Reason 2 marks a disconnect; forfeit cancels instead of awarding if the match is
				// still counting down.
				forfeit(server, match, match.side(id), 2);
			}
		});

		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			// Shutdown cancels every running match and refunds the stakes
			for (DuelMatch match : new java.util.ArrayList<>(MATCHES.values())) {
				finish(server, match, CANCELLED, 2);
			}
			PENDING.clear();
		});
	}

	public static boolean inMatch(class_3222 player) {
		return PLAYER_MATCH.containsKey(player.method_5667());
	}

	/** Whether the player is within range of the centre of the given block. */
	private static boolean near(class_3222 player, class_2338 pos, double range) {
		// Measures from the block centre and compares with range squared, so no square root is
		// taken; with range 8 the limit is 64.
		return player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5)
				<= range * range;
	}

	/**
	 * Both shares are 1, so the pot is (1 + 1) * 6 = 12 prize tickets whatever the flags are;
	 * potFor(true, false) also gives 12.
	 */
	private static int potFor(boolean freeA, boolean freeB) {
		int share = 1;
		int creativeShare = share;
		int tokens = (freeA ? creativeShare : share) +
				(freeB ? creativeShare : share);
		return tokens * 6;
	}

	/** Creative players play for free. */
	private static boolean isFree(class_3222 player) {
		return player.method_56992();
	}

	private static boolean canAfford(class_3222 player) {
		return isFree(player) || ArcadeNetworking.countItems(player, ArcadeEconomy.playItem()) >= 1;
	}

	// Challenging

	public static void challenge(class_3222 from, class_2338 pos, String game,
								 UUID targetId) {
		// Checks run in order, and the first failing check sends the challenger a notice and
		// returns with nothing stored.
		MinecraftServer server = from.method_37908().method_8503();
		if (!com.example.duel.DuelRules.known(game)) return;
		class_3218 world = from.method_51469();
		if (!ArcadeNetworking.isCabinet(world, pos) || !ArcadeNetworking.inReach(from, pos)) {
			DuelNetworking.notice(from, "minigamesarcade.duel.too_far_cabinet", "", true);
			return;
		}

		long now = System.currentTimeMillis();
		Long last = LAST_CHALLENGE.get(from.method_5667());
		// The cooldown is 3000 ms and its timestamp is stored only after every check passes, so a
		// rejected attempt does not restart it.
		if (last != null && now - last < 3000L) {
			DuelNetworking.notice(from, "minigamesarcade.duel.slow_down", "", true);
			return;
		}

		class_3222 to = server.method_3760().method_14602(targetId);
		if (to == null || to == from) {
			DuelNetworking.notice(from, "minigamesarcade.duel.no_player", "", true);
			return;
		}

		String opponent = to.method_5477().getString();
		// The target must be within 8 blocks of the challenger, not of the cabinet; accept later
		// measures both players from the cabinet.
		if (to.method_37908() != world || !near(to, from.method_24515(), 8.0) || to.method_7325()) {
			DuelNetworking.notice(from, "minigamesarcade.duel.too_far", opponent, true);
			return;
		}
		if (inMatch(from) || inMatch(to)) {
			DuelNetworking.notice(from, "minigamesarcade.duel.busy", opponent, true);
			return;
		}
		// Only the challenger's token is checked here; the target's is checked on accept.
		if (!canAfford(from)) {
			DuelNetworking.notice(from, "minigamesarcade.duel.need_tokens",
					String.valueOf(1), true);
			return;
		}

		// Storing the challenge under the target's UUID overwrites any challenge that player
		// already had.
		LAST_CHALLENGE.put(from.method_5667(), now);
		PENDING.put(to.method_5667(), new Pending(from.method_5667(), to.method_5667(), game,
				world.method_27983(), pos.method_10062(), now));
		// The invite shows the stake of 1 token and the pot of potFor(false, false), which is 12
		// tickets, followed by clickable accept and deny buttons that run the duel commands.
		class_2561 gameName = class_2561.method_43471(com.example.duel.DuelRules.titleKey(game))
				.method_27692(class_124.field_1076);
		class_5250 invite = class_2561.method_43469("minigamesarcade.duel.incoming",
						from.method_5476(), gameName)
				.method_27692(class_124.field_1075)
				.method_10852(class_2561.method_43470(" "))
				.method_10852(class_2561.method_43469("minigamesarcade.duel.stake_tickets",
						1,
						potFor(false, false)).method_27692(class_124.field_1054))
				.method_10852(class_2561.method_43470(" "))
				.method_10852(button("minigamesarcade.duel.accept", "minigamesarcade.duel.accept_hover",
						"/arcade duel accept", class_124.field_1060))
				.method_10852(class_2561.method_43470(" "))
				.method_10852(button("minigamesarcade.duel.deny", "minigamesarcade.duel.deny_hover",
						"/arcade duel deny", class_124.field_1061));
		to.method_43496(invite);
		to.method_37908().method_8396(null, to.method_24515(), class_3417.field_14622.comp_349(),
				class_3419.field_15248, 0.8f, 1.4f);

		from.method_43496(class_2561.method_43469("minigamesarcade.duel.sent", to.method_5476(),
				gameName)
				.method_27692(class_124.field_1080));
		DuelNetworking.notice(from, "minigamesarcade.duel.sent_short", opponent, false);
	}

	/** A bold, underlined chat button that runs a command when clicked. */
	private static class_5250 button(String labelKey, String hoverKey, String command,
									  class_124 color) {
		// Click and hover events are set on the style, so the whole label is clickable and shows
		// the hover text.
		return class_2561.method_43471(labelKey).method_27694(style -> style
				.method_10977(color).method_10982(true).method_30938(true)
				.method_10958(new class_2558(class_2558.class_2559.field_11750, command))
				.method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43471(hoverKey))));
	}

	/**
	 * Returns 1 when a challenge was denied and 0 when none was waiting, as a command result.
	 */
	public static int deny(class_3222 to) {
		// Removing first means the challenge is gone whether or not the challenger is still online
		// to be told.
		Pending pending = PENDING.remove(to.method_5667());
		if (pending == null) {
			to.method_43496(class_2561.method_43471("minigamesarcade.duel.none")
					.method_27692(class_124.field_1061));
			return 0;
		}
		to.method_43496(class_2561.method_43471("minigamesarcade.duel.denied_you")
				.method_27692(class_124.field_1080));
		class_3222 challenger = to.method_37908().method_8503().method_3760()
				.method_14602(pending.from());
		if (challenger != null) {
			challenger.method_43496(class_2561.method_43469("minigamesarcade.duel.denied",
							to.method_5476())
					.method_27692(class_124.field_1061));
			DuelNetworking.notice(challenger, "minigamesarcade.duel.denied_short",
					to.method_5477().getString(), true);
		}
		return 1;
	}

	public static int accept(class_3222 to) {
		MinecraftServer server = to.method_37908().method_8503();
		// The challenge is removed before any check, so a failure below discards it and the
		// challenger must send a new one.
		Pending pending = PENDING.remove(to.method_5667());
		// Expired challenges are also swept by tick; this check covers one accepted in the gap
		// before the next sweep.
		if (pending == null || System.currentTimeMillis() - pending.at()
				> 30000L) {
			to.method_43496(class_2561.method_43471("minigamesarcade.duel.none")
					.method_27692(class_124.field_1061));
			return 0;
		}

		class_3222 from = server.method_3760().method_14602(pending.from());
		if (from == null) {
			to.method_43496(class_2561.method_43471("minigamesarcade.duel.offline")
					.method_27692(class_124.field_1061));
			return 0;
		}

		// Both players must still be in the challenge's dimension and the block must still be a
		// cabinet.
		class_3218 world = server.method_3847(pending.dimension());
		if (world == null || from.method_37908() != world
				|| to.method_37908() != world
				|| !ArcadeNetworking.isCabinet(world, pending.pos())) {
			to.method_43496(class_2561.method_43471("minigamesarcade.duel.failed")
					.method_27692(class_124.field_1061));
			return 0;
		}

		// Both players must be within 8 blocks of the cabinet centre, and both receive the notice
		// so either can move.
		if (!near(from, pending.pos(), 8.0) || !near(to, pending.pos(), 8.0)) {
			class_2561 farNotice = class_2561.method_43469("minigamesarcade.duel.come_closer",
							8.0)
					.method_27692(class_124.field_1061);
			to.method_43496(farNotice);
			from.method_43496(farNotice);
			return 0;
		}
		if (inMatch(from) || inMatch(to)) {
			to.method_43496(class_2561.method_43469("minigamesarcade.duel.busy",
							from.method_5477().getString())
					.method_27692(class_124.field_1061));
			return 0;
		}
		if (!canAfford(from) || !canAfford(to)) {
			class_2561 noTokens = class_2561.method_43469("minigamesarcade.duel.need_tokens_both",
							1)
					.method_27692(class_124.field_1061);
			to.method_43496(noTokens);
			from.method_43496(noTokens);
			return 0;
		}

		boolean freeA = isFree(from);
		boolean freeB = isFree(to);
		// The challenger pays first; if the target then cannot pay, the challenger's token is
		// given back so no one loses a stake for a duel that never starts.
		if (!freeA && !ArcadeNetworking.takeItems(from, ArcadeEconomy.playItem(),
				1)) return 0;
		if (!freeB && !ArcadeNetworking.takeItems(to, ArcadeEconomy.playItem(),
				1)) {
			if (!freeA) ArcadeNetworking.giveItems(from, ArcadeEconomy.playItem(),
					1);
			return 0;
		}

		long seed = SEEDS.nextLong();
		DuelMatch match = DuelMatch.create(nextId++, pending.game(), pending.dimension(), pending.pos(), seed);
		if (match == null) return 0;
		// Side 0 is always the challenger and side 1 the target; result and payout arrays index by
		// these sides.
		match.players[0] = from.method_5667();
		match.players[1] = to.method_5667();
		match.names[0] = from.method_5477().getString();
		match.names[1] = to.method_5477().getString();
		match.free[0] = freeA;
		match.free[1] = freeB;
		MATCHES.put(match.id, match);
		PLAYER_MATCH.put(from.method_5667(), match.id);
		PLAYER_MATCH.put(to.method_5667(), match.id);
		// Marks the cabinet busy for the match; finish clears the flag.
		ArcadeNetworking.withCabinet(world, pending.pos(), blockEntity -> blockEntity.setBusy(true, null));
		ArcadeProgress.onDuelStarted(from, freeA);
		ArcadeProgress.onDuelStarted(to, freeB);

		world.method_8396(null, pending.pos(), class_3417.field_14627,
				class_3419.field_15245, 0.6f, 1.5f);
		// Each client gets its own side index along with both names and the cabinet position.
		for (int side = 0; side < 2; side++) {
			class_3222 player = side == 0 ? from : to;
			ServerPlayNetworking.send(player, new DuelNetworking.StartPayload(
					match.id, match.game, side, match.names[0], match.names[1],
					pending.pos()));
		}
		// Sends the initial state with the full countdown so both clients can draw it at once.
		broadcast(server, match);
		MiniGamesArcade.LOGGER.info("Duel {} started: {} vs {} ({})", match.id,
				match.names[0], match.names[1], match.game);
		return 1;
	}

	// Live inputs

	public static void input(class_3222 from, int matchId, int action, int value) {
		// Inputs naming any match other than the sender's current one are dropped.
		Integer current = PLAYER_MATCH.get(from.method_5667());
		if (current == null || current != matchId) return;
		DuelMatch match = MATCHES.get(current);
		// Inputs are ignored during the countdown and once a result exists, so the match only sees
		// inputs while it is actually running.
		if (match == null || match.countdown > 0 || match.result() != DuelMatch.RUNNING) return;
		// The counter keeps rising past the cap, so inputs 11 and later within the same tick are
		// all dropped until tick clears INPUTS.
		int used = INPUTS.merge(from.method_5667(), 1, Integer::sum);
		if (used > MAX_INPUTS_PER_TICK) return;
		int side = match.side(from.method_5667());
		if (side >= 0) match.input(side, action, value);
	}

	public static void leave(class_3222 from, int matchId) {
		Integer current = PLAYER_MATCH.get(from.method_5667());
		if (current == null || current != matchId) return;
		DuelMatch match = MATCHES.get(current);
		if (match != null) {
			// Reason 1 marks a voluntary leave.
			forfeit(from.method_37908().method_8503(), match, match.side(from.method_5667()), 1);
		}
	}

	private static void forfeit(MinecraftServer server, DuelMatch match, int quitter, int reason) {
		// A side of -1 means the player is not in this match, so nothing happens.
		if (quitter < 0) return;
		// Quitting during the countdown cancels the match instead of awarding it
		int winner = match.countdown > 0 ? CANCELLED : 1 - quitter;
		finish(server, match, winner, reason);
	}

	// Simulation

	private static void tick(MinecraftServer server) {
		// Clearing first resets every player's input allowance for the new tick.
		INPUTS.clear();
		long now = System.currentTimeMillis();
		// Challenges older than 30 seconds are dropped every tick even when no match is running.
		PENDING.values().removeIf(pending -> now - pending.at() > 30000L);
		if (MATCHES.isEmpty()) return;
		for (DuelMatch match : new java.util.ArrayList<>(MATCHES.values())) {
			int forfeiter = -1;
			int reason = 0;
			for (int side = 0; side < 2; side++) {
				// Both sides are checked and the later one overwrites forfeiter, so if both fail,
				// side 1 is treated as the quitter; reason 2 is offline, reason 3 is a wrong
				// dimension, more than 16 blocks from the cabinet or the method_29504 check.
				class_3222 player = server.method_3760().method_14602(match.players[side]);
				if (player == null) {
					forfeiter = side;
					reason = 2;
				} else if (!player.method_37908().method_27983().equals(match.dimension)
						|| !near(player, match.cabinet, 16.0) || player.method_29504()) {
					forfeiter = side;
					reason = 3;
				}
			}
			class_3218 cabinetWorld = server.method_3847(match.dimension);
			// The cabinet check comes before the forfeit check, so a broken cabinet cancels and
			// refunds even when a player has also left. When the dimension is not loaded, the
			// check is skipped.
			if (cabinetWorld != null && !ArcadeNetworking.isCabinet(cabinetWorld, match.cabinet)) {
				// A broken cabinet cancels the match and refunds the stakes
				finish(server, match, CANCELLED, 3);
				continue;
			}
			if (forfeiter >= 0) {
				forfeit(server, match, forfeiter, reason);
				continue;
			}

			// The countdown of 60 ticks counts down before any game step, and inputs are refused
			// until it reaches zero.
			if (match.countdown > 0) {
				match.countdown--;
			} else {
				match.beginTick();
				match.step();   // the game simulation advances only here
			}
			broadcast(server, match);
			int result = match.result();
			if (result != DuelMatch.RUNNING) {
				// Reason 4 marks a match decided by its time limit and reason 0 a normal result.
				finish(server, match, result, match.timedOut() ? 4 : 0);
			}
		}
	}

	private static void broadcast(MinecraftServer server, DuelMatch match) {
		DuelNetworking.StatePayload payload = new DuelNetworking.StatePayload(
				match.id, match.countdown, match.encode());
		// Offline players are skipped; the same payload object goes to both sides.
		for (UUID uuid : match.players) {
			class_3222 player = server.method_3760().method_14602(uuid);
			if (player != null) ServerPlayNetworking.send(player, payload);
		}
	}

	// Ending and payouts

	private static void finish(MinecraftServer server, DuelMatch match, int result, int reason) {
		// The removal guards against a second finish for the same match, for example a disconnect
		// and the tick loop both ending it.
		if (MATCHES.remove(match.id) == null) return;  // exactly one finish per match
		PLAYER_MATCH.remove(match.players[0]);
		PLAYER_MATCH.remove(match.players[1]);
		class_3222[] players = {
				server.method_3760().method_14602(match.players[0]),
				server.method_3760().method_14602(match.players[1])};

		// Holds what each side receives, reported to the client: 1 for a refunded token, the prize
		// for the winner, otherwise 0.
		int[] payout = new int[2];
		if (result == DuelMatch.DRAW || result == CANCELLED) {
			// A draw or cancelled match refunds every paying player's token
			for (int side = 0; side < 2; side++) {
				// Free players paid nothing and offline players cannot be handed items, so neither
				// gets a refund.
				if (players[side] != null && !match.free[side]) {
					ArcadeNetworking.giveItems(players[side], ArcadeEconomy.playItem(),
							1);
					payout[side] = 1;
				}
			}
		} else if (result >= 0 && players[result] != null) {
			// The winner gets the whole pot in prize tickets
			boolean winnerFree = match.free[result];
			// The pot is always 12 tickets, since potFor gives the same value for every pair of
			// flags.
			int prize = potFor(match.free[0], match.free[1]);
			if (prize > 0) ArcadeNetworking.giveItems(players[result], ArcadeEconomy.prizeItem(), prize);
			payout[result] = prize;
			ArcadeProgress.onDuelWon(players[result], prize, false);
		}

		class_3218 world = server.method_3847(match.dimension);
		if (world != null) {
			ArcadeNetworking.withCabinet(world, match.cabinet, blockEntity -> blockEntity.setBusy(false, null));
			// Picks one sound for a win and another for a draw or a cancel.
			world.method_8396(null, match.cabinet,
					result >= 0 ? class_3417.field_14709 : class_3417.field_14624.comp_349(),
					class_3419.field_15245, 0.6f, 1.2f);
		}

		// Tells the client whether this end returned the stakes, matching the refund branch above.
		boolean refunded = result == DuelMatch.DRAW || result == CANCELLED;
		for (int side = 0; side < 2; side++) {
			if (players[side] == null) continue;
			ServerPlayNetworking.send(players[side], new DuelNetworking.EndPayload(
					match.id, result, reason, payout[side], refunded, match.score(0), match.score(1)));
			class_2561 opponent = class_2561.method_43470(match.names[1 - side]).method_27692(class_124.field_1075);
			// A cancel, a draw, a win or a loss each gets its own message, naming the opponent
			// from the side's point of view.
			class_2561 message = result == CANCELLED
					? class_2561.method_43471("minigamesarcade.duel.cancelled").method_27692(class_124.field_1080)
					: result == DuelMatch.DRAW ? class_2561.method_43469("minigamesarcade.duel.draw", opponent)
					.method_27692(class_124.field_1054)
					: result == side
					? class_2561.method_43469("minigamesarcade.duel.won", opponent,
							payout[side]).method_27692(class_124.field_1065)
					: class_2561.method_43469("minigamesarcade.duel.lost", opponent)
					.method_27692(class_124.field_1061);
			players[side].method_43496(message);
		}
		MiniGamesArcade.LOGGER.info("Duel {} ended: winner={} reason={}",
				match.id, result, reason);
	}

	// Admin

	public static java.util.List<String> describe() {
		// One line per running match, such as "#3 pong_duel name0 vs name1 t=120", where t is the
		// match's ticks field.
		java.util.List<String> lines = new java.util.ArrayList<>();
		for (DuelMatch match : MATCHES.values()) {
			lines.add("#" + match.id + " " + match.game + " " + match.names[0] + " vs "
					+ match.names[1] + " t=" + match.ticks);
		}
		return lines;
	}

	/**
	 * Returns the game id of the challenge waiting for this player, or null; expired challenges
	 * disappear at the next tick sweep.
	 */
	@Nullable
	public static String pendingFrom(class_3222 to) {
		Pending pending = PENDING.get(to.method_5667());
		return pending == null ? null : pending.game();
	}
}
