/*
 * Runs the server side of arcade cabinet play. It registers the network payloads and keeps one
 * immutable Session per player UUID in a concurrent map. Each cabinet run walks through open,
 * start, and then submit or forfeit. openCabinet binds the player to a cabinet position and sends
 * its boards. A start request is checked against that session, charged in play items, and answered
 * with a random nonzero token. A score submission must echo that token; the run is then cleared,
 * scored, paid in prize items and fed to the jackpot, the global board and the daily challenge.
 * Inventory helpers for counting, spending and handing out tickets are shared with titles that run
 * outside the cabinet screen.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.ModItems;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.GambaCompat;
import com.example.arcade.PartyMode;
import com.example.arcade.ScoreEntry;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.GoldenCabinetBlock;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.compat.StreamCodecCompat;
import com.example.item.TicketVoucherItem;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_5321;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Server-authoritative arcade plumbing.
 */
public final class ArcadeNetworking {
	/**
	 * Status codes returned in RunStartedPayload; ok() treats START_OK and START_FREE as a started
	 * run, and the others tell the client why a start was refused.
	 */
	public static final int START_OK = 0;
	public static final int START_FREE = 1;
	public static final int START_NO_FUNDS = 2;
	public static final int START_INVALID = 3;
	public static final int START_COOLDOWN = 4;
	/**
	 * One SecureRandom serves both the run tokens and the 1-in-400 lucky jackpot roll.
	 */
	private static final SecureRandom TOKENS = new SecureRandom();
	/**
	 * A list of ScoreEntry capped at ArcadeScoresSavedData.MAX_ENTRIES; ScoresPayload reuses it
	 * directly and OpenArcadePayload nests it as a list of boards.
	 */
	private static final class_9139<class_9129, List<ScoreEntry>> BOARD_CODEC = ScoreEntry.STREAM_CODEC
		.method_56433(class_9135.method_58000(ArcadeScoresSavedData.MAX_ENTRIES))
		.method_56430();
	/**
	 * Keyed by player UUID. A Session with a null run means a cabinet is open but no run is in
	 * progress. Entries are replaced whole, never mutated.
	 */
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

	private static class_2960 id(String path) {
		return class_2960.method_60655("minigamesarcade", path);
	}

	private ArcadeNetworking() {
	}

	/**
	 * Registers every payload type with its codec. Each receiver captures the player and defers
	 * the work to server.execute, so the handlers touch sessions and saved data on the server
	 * thread.
	 */
	public static void register() {
		PayloadTypeRegistry.playS2C().register(OpenArcadePayload.TYPE, OpenArcadePayload.CODEC);
		PayloadTypeRegistry.playS2C().register(RunStartedPayload.TYPE, RunStartedPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(ScoresPayload.TYPE, ScoresPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(JackpotWonPayload.TYPE, JackpotWonPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(DailyPayload.TYPE, DailyPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(StartRunPayload.TYPE, StartRunPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(SubmitScorePayload.TYPE, SubmitScorePayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ForfeitRunPayload.TYPE, ForfeitRunPayload.CODEC);

		ServerPlayNetworking.registerGlobalReceiver(StartRunPayload.TYPE, (payload, context) -> {
			class_3222 player = context.player();
			context.server().execute(() -> handleStart(player, payload));
		});
		ServerPlayNetworking.registerGlobalReceiver(SubmitScorePayload.TYPE, (payload, context) -> {
			class_3222 player = context.player();
			context.server().execute(() -> handleSubmit(player, payload));
		});
		ServerPlayNetworking.registerGlobalReceiver(ForfeitRunPayload.TYPE, (payload, context) -> {
			class_3222 player = context.player();
			context.server().execute(() -> handleForfeit(player, payload));
		});
		// Drops the leaving player's session. If a run was active, the cabinet in the session's
		// dimension is marked idle again; if that level cannot be found, nothing is released.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			Session session = SESSIONS.remove(handler.field_14140.method_5667());
			if (session != null && session.run() != null) {
				class_3218 level = server.method_3847(session.dimension());
				if (level != null) {
					withCabinet(level, session.pos(), be -> be.setBusy(false, null));
				}
			}
		});
	}

	/**
	 * Binds the player to this cabinet, replacing any earlier session. A cabinet held by an active
	 * earlier run is released first so it does not stay busy.
	 */
	public static void openCabinet(class_3222 player, class_2338 cabinetPos) {
		class_3218 level = player.method_51469();
		Session previous = SESSIONS.get(player.method_5667());
		// Carrying lastStartMs over means reopening a cabinet cannot skip the 750 ms start
		// cooldown.
		long lastStart = previous != null ? previous.lastStartMs() : 0L;
		if (previous != null && previous.run() != null) {
			class_3218 previousLevel = level.method_8503().method_3847(previous.dimension());
			if (previousLevel != null) {
				withCabinet(previousLevel, previous.pos(), be -> be.setBusy(false, null));
			}
		}
		// The new session has no run, so any token from an earlier run is no longer accepted.
		SESSIONS.put(player.method_5667(), new Session(level.method_27983(), cabinetPos.method_10062(), lastStart, null));

		ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
		List<List<ScoreEntry>> boards = new ArrayList<>();
		// One board per game, in ArcadeGame.values() order, so the client can match list index to
		// game. The open payload's codec caps this outer list at 16 boards.
		for (ArcadeGame game : ArcadeGame.values()) {
			boards.add(data.top(cabinetPos, game.id()));
		}
		withCabinet(level, cabinetPos, be -> {
			be.syncBoards(boards);
			be.setBusy(false, null);
		});
		level.method_8396(null, cabinetPos, class_3417.field_18311.comp_349(), class_3419.field_15245, 0.6F, 1.6F);
		sendDaily(player, false);
		ServerPlayNetworking.send(player, new OpenArcadePayload(cabinetPos.method_10062(), boards, currentPot(player)));
	}

	// ---------------------------------------------------------------- daily challenge

	/** Pushes today's challenge and the player's progress on it. Call after any change to either. */
	public static void sendDaily(class_3222 player, boolean justCompleted) {
		// Skips clients that have not declared they accept DailyPayload.
		if (!ServerPlayNetworking.canSend(player, DailyPayload.TYPE)) {
			return;
		}
		MinecraftServer server = player.method_37908().method_8503();
		ArcadeDailySavedData.Status status = ArcadeDailySavedData.get(server).status(server, player.method_5667());
		ServerPlayNetworking.send(player, new DailyPayload(status.challenge().game().id(),
			status.challenge().target(), status.done(), status.streak(), status.bonus(), justCompleted));
	}

	/** Checked after every finished run: did this score clear today's challenge? */
	private static void checkDaily(class_3222 player, ArcadeGame game, int score, boolean free) {
		MinecraftServer server = player.method_37908().method_8503();
		ArcadeDailySavedData data = ArcadeDailySavedData.get(server);
		ArcadeDailySavedData.Challenge challenge = ArcadeDailySavedData.challenge(server);
		// Only a run of today's game at or above the target counts; with a target of 500, a score
		// of 499 returns here.
		if (challenge.game() != game || score < challenge.target()) {
			return;
		}
		// A null status from complete means no reward, message or progress update is given.
		ArcadeDailySavedData.Status done = data.complete(server, player.method_5667());
		if (done == null) {
			return;
		}
		giveItems(player, ArcadeEconomy.prizeItem(), done.bonus());
		player.method_43496(class_2561.method_43469("minigamesarcade.daily.beaten", done.bonus(), done.streak())
			.method_27692(class_124.field_1065));
		player.method_37908().method_8396(null, player.method_24515(), class_3417.field_15195, class_3419.field_15248, 0.7F, 1.3F);
		ArcadeProgress.onDailyBeaten(player, done.streak(), done.bonus());
		sendDaily(player, true);
	}

	// ---------------------------------------------------------------- jackpot

	public static int currentPot(class_3222 player) {
		return ArcadeJackpotSavedData.get(player.method_37908().method_8503()).pot();
	}

	/**
	 * Valid only when the session's dimension and position match the request, the block is a
	 * cabinet, and the method_7325 check on the player is false. The squared distance to the point
	 * one block above the block's x/z centre must be at most 64, i.e. within 8 blocks. For
	 * example, 6 blocks away horizontally and 5 vertically gives 36 + 25 = 61, which passes.
	 */
	private static boolean sessionValid(class_3222 player, @Nullable Session session, class_2338 pos) {
		class_3218 level = player.method_51469();
		double reach = 8.0D;
		return session != null
			&& !player.method_7325()
			&& session.dimension().equals(level.method_27983())
			&& session.pos().equals(pos)
			&& isCabinet(level, pos)
			&& player.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 1.0D, pos.method_10260() + 0.5D) <= reach * reach;
	}

	/**
	 * An unknown game id, or a game not played on cabinets, is dropped without a reply. Every
	 * later refusal is answered with token 0.
	 */
	private static void handleStart(class_3222 player, StartRunPayload payload) {
		class_2338 pos = payload.pos();
		ArcadeGame game = ArcadeGame.byId(payload.game());
		if (game == null || !game.onCabinet()) {
			return;
		}

		Session session = SESSIONS.get(player.method_5667());
		if (!sessionValid(player, session, pos)) {
			sendStart(player, payload, START_INVALID, 0L);
			return;
		}
		long now = System.currentTimeMillis();
		// lastStartMs changes only on a successful start, so refused attempts don't extend the
		// wait. Starting at 10000 ms and retrying at 10600 ms gives 600 < 750, which is refused.
		if (now - session.lastStartMs() < 750L) {
			sendStart(player, payload, START_COOLDOWN, 0L);
			return;
		}

		boolean free = player.method_56992();
		// Free runs skip payment entirely; paid runs must cover game.cost() in play items, or
		// nothing is taken.
		if (!free && !pay(player, game.cost())) {
			sendStart(player, payload, START_NO_FUNDS, 0L);
			return;
		}
		long token;
		// Zero is reserved: refusals carry token 0 and handleSubmit rejects it, so the draw
		// repeats until it is nonzero.
		do {
			token = TOKENS.nextLong();
		} while (token == 0L);
		// Replaces any run already in the session, invalidating its token, and stamps now as both
		// the run start and the cooldown start.
		SESSIONS.put(player.method_5667(), session.withRun(new Run(game, token, now, free), now));
		onRunPaid(player, game, free);
		withCabinet(player.method_51469(), pos, be -> be.setBusy(true, game));
		player.method_37908().method_8396(player, pos, class_3417.field_14627, class_3419.field_15245, 0.5F, 1.7F);
		sendStart(player, payload, free ? START_FREE : START_OK, token);
	}

	/** Charges one play. Returns false when the player can't afford it. */
	private static boolean pay(class_3222 player, int cost) {
		class_1792 token = ArcadeEconomy.playItem();
		int have = countItems(player, token);
		if (have >= cost) {
			return takeItems(player, token, cost);
		}
		return false;
	}

	/** Called once a run has actually started: feeds the jackpot and the play statistics. */
	private static void onRunPaid(class_3222 player, ArcadeGame game, boolean free) {
		// Each paid play grows the pot by twice its cost; a cost of 3 adds 6.
		if (!free) {
			// Only paid plays feed the jackpot.
			ArcadeJackpotSavedData.get(player.method_37908().method_8503()).add(game.cost() * 2);
		}
		ArcadeProgress.onRunPaid(player, game, free);
	}

	private static void sendStart(class_3222 player, StartRunPayload payload, int status, long token) {
		ServerPlayNetworking.send(player, new RunStartedPayload(payload.pos(), payload.game(), status, token, currentPot(player)));
	}

	/**
	 * The run is cleared only when the token matches; stale or zero tokens do nothing and get no
	 * reply. The cabinet released is the one stored in the session, not the payload position, and
	 * the cooldown time is kept.
	 */
	private static void handleForfeit(class_3222 player, ForfeitRunPayload payload) {
		Session session = SESSIONS.get(player.method_5667());
		if (session != null && session.run() != null && session.run().token() == payload.token()) {
			SESSIONS.put(player.method_5667(), session.withRun(null, session.lastStartMs()));
			withCabinet(player.method_51469(), session.pos(), be -> be.setBusy(false, null));
		}
	}

	/**
	 * Every rejection replies with rank -1 and accepted false, so the client still gets the
	 * current board and pot.
	 */
	private static void handleSubmit(class_3222 player, SubmitScorePayload payload) {
		class_3218 level = player.method_51469();
		class_2338 pos = payload.pos();
		long now = System.currentTimeMillis();
		ArcadeGame game = ArcadeGame.byId(payload.game());
		if (game == null) {
			return;
		}

		ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
		Session session = SESSIONS.get(player.method_5667());
		if (!sessionValid(player, session, pos)) {
			reply(player, pos, game, data, -1, false, 0, 0);
			return;
		}
		Run run = session.run();
		// The token must be the current run's, nonzero, and for the same game the run was started
		// with.
		if (run == null || payload.token() == 0L || run.token() != payload.token() || run.game() != game) {
			reply(player, pos, game, data, -1, false, 0, 0);
			return;
		}
		// Single use, even for invalid submissions.
		SESSIONS.put(player.method_5667(), session.withRun(null, session.lastStartMs()));
		withCabinet(level, pos, be -> be.setBusy(false, null));

		int score = payload.score();
		long elapsed = now - run.startMs();
		// The check uses time since the run started. The run is already consumed above, so a
		// rejected score cannot be resubmitted with the same token.
		if (!game.plausible(score, elapsed)) {
			MiniGamesArcade.LOGGER.warn("Rejected implausible {} score {} from {} after {} ms", game.id(), score, player.method_5477().getString(), elapsed);
			reply(player, pos, game, data, -1, false, 0, 0);
			return;
		}

		// Scores of 0 or below skip the cabinet board and get rank -1. Rank 0 is a new first
		// place, which is copied onto the cabinet's displayed top.
		int rank = score > 0 ? data.submit(pos, game.id(), player.method_5477().getString(), score) : -1;
		if (rank == 0) {
			withCabinet(level, pos, be -> be.setTop(game, player.method_5477().getString(), score));
		}
		if (run.free()) {
			// free runs pay out like any other
		}
		int payout = game.payoutFor(score);
		// A golden cabinet doubles the payout, for example 5 becoming 10. That then reaches the
		// 8-ticket threshold for the louder sound.
		if (level.method_8320(pos).method_26204() instanceof GoldenCabinetBlock) {
			payout *= 2;
			ArcadeProgress.award(player, "midas_touch", "played");
		}
		if (payout > 0) {
			// giveTickets may add a hype bonus on top; the payout reported to the client is the
			// amount before that bonus.
			giveTickets(player, payout);
			level.method_8396(player, pos, payout >= 8 ? class_3417.field_14709 : class_3417.field_14627, class_3419.field_15245, 0.6F, 1.2F);
		}
		ArcadeGlobalScoresSavedData.get(level.method_8503()).submit(game.id(), player.method_5477().getString(), score, player.method_37908());
		// The jackpot is rolled before replying so the reply carries the amount won and the pot
		// left afterwards. The daily check runs last.
		int jackpot = onRunFinished(player, pos, game, score, rank, payout, run.free());
		reply(player, pos, game, data, rank, true, payout, jackpot);
		checkDaily(player, game, score, run.free());
	}

	/** Shared tail of every finished cabinet run: rolls jackpots, fires cross-mod bonuses, updates progress. */
	private static int onRunFinished(class_3222 player, class_2338 pos, ArcadeGame game, int score, int rank,
									 int payout, boolean free) {
		int won = 0;
		// Needs a positive, paid score. A top-tier score always qualifies; otherwise nextInt(400)
		// == 0 hits with a 1 in 400 chance. The claimed pot is given as prize items and announced.
		if (score > 0 && !free) {
			// Top-tier hits and a random roll both pay the jackpot; free plays can't win it.
			boolean topTier = game.isJackpot(game.tierIndex(score));
			boolean lucky = TOKENS.nextInt(400) == 0;
			if (topTier || lucky) {
				won = ArcadeJackpotSavedData.get(player.method_37908().method_8503()).claim(player.method_5477().getString());
				giveItems(player, ArcadeEconomy.prizeItem(), won);
				announceJackpot(player, game, won);
			}
		}
		// Cross-mod bonus for jackpot wins and top-tier hits.
		if (score > 0) {
			// A jackpot win takes the JACKPOT bonus; otherwise a top-tier score, free or not,
			// takes TOP_TIER, with the free flag passed along.
			if (won > 0) {
				GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, free,
					class_2561.method_43471(game.titleKey()));
			} else if (game.isJackpot(game.tierIndex(score))) {
				GambaCompat.bonus(player, GambaCompat.Occasion.TOP_TIER, free,
					class_2561.method_43471(game.titleKey()));
			}
		}
		ArcadeProgress.onRunFinished(player, pos, game, score, rank, payout, won, free);
		return won;
	}

	private static void announceJackpot(class_3222 player, ArcadeGame game, int amount) {
		announceJackpot(player, game.id(), game.titleKey(), amount);
	}

	/**
	 * Broadcasts a chat message to every player, sends JackpotWonPayload to each client that
	 * accepts it, and plays a sound at the winner.
	 */
	private static void announceJackpot(class_3222 player, String gameId, String titleKey, int amount) {
		MinecraftServer server = player.method_37908().method_8503();
		class_2561 message = class_2561
			.method_43469("minigamesarcade.jackpot.broadcast",
				class_2561.method_43470(player.method_5477().getString()).method_27692(class_124.field_1075),
				class_2561.method_43470(String.valueOf(amount)).method_27695(class_124.field_1054, class_124.field_1067),
				class_2561.method_43471(titleKey).method_27692(class_124.field_1076))
			.method_27692(class_124.field_1065);
		server.method_3760().method_43514(message, false);
		JackpotWonPayload payload = new JackpotWonPayload(player.method_5477().getString(), gameId, amount);
		for (class_3222 other : server.method_3760().method_14571()) {
			if (ServerPlayNetworking.canSend(other, JackpotWonPayload.TYPE)) {
				ServerPlayNetworking.send(other, payload);
			}
		}
		player.method_37908().method_8396(null, player.method_24515(), class_3417.field_15195, class_3419.field_15248, 1.0F, 1.0F);
	}

	/**
	 * Charges for a play without going through a cabinet screen.
	 */
	public static boolean payPlay(class_3222 player, int cost) {
		return pay(player, cost);
	}

	/** Records a paid run for titles that manage their own session, so the jackpot and stats see them too. */
	public static void recordPaidRun(class_3222 player, ArcadeGame game, boolean free) {
		// Lets self-managed titles feed the jackpot and play stats exactly as a cabinet start
		// does.
		onRunPaid(player, game, free);
	}

	/**
	 * Hands the current jackpot to the player for a title that runs its own UI.
	 *
	 * <p>Accepts any game id + title key, so titles that are not ArcadeGames can pay out too.
	 */
	public static int claimJackpot(class_3222 player, String gameId, String titleKey) {
		// Prize items, the announcement, the JACKPOTS_WON stat and the progress award all happen
		// only when the claim returns more than 0.
		int won = ArcadeJackpotSavedData.get(player.method_37908().method_8503()).claim(player.method_5477().getString());
		if (won > 0) {
			giveItems(player, ArcadeEconomy.prizeItem(), won);
			announceJackpot(player, gameId, titleKey, won);
			player.method_7281(ArcadeProgress.JACKPOTS_WON);
			ArcadeProgress.award(player, "jackpot", "won");
		}
		return won;
	}

	public static int claimJackpot(class_3222 player, ArcadeGame game) {
		// Gives and announces the pot like the other overload, without the stat and award calls.
		int won = ArcadeJackpotSavedData.get(player.method_37908().method_8503()).claim(player.method_5477().getString());
		if (won > 0) {
			giveItems(player, ArcadeEconomy.prizeItem(), won);
			announceJackpot(player, game, won);
		}
		return won;
	}

	/**
	 * Records a finished run that was driven outside the cabinet screen.
	 *
	 * <p>Returns the leaderboard rank (0 = new #1), or -1 when no score was submitted.
	 */
	public static int finishExternalRun(class_3222 player, class_2338 pos, ArcadeGame game, int score, int payout,
									   int jackpot, boolean free) {
		// Takes the payout and jackpot as already decided by the caller and hands out no items
		// itself. The cabinet's displayed top changes only if a cabinet stands at pos, and only
		// positive scores reach the global board.
		class_3218 level = player.method_51469();
		String name = player.method_5477().getString();
		int rank = score > 0 ? ArcadeScoresSavedData.get(level).submit(pos, game.id(), name, score) : -1;
		if (rank == 0 && isCabinet(level, pos)) {
			withCabinet(level, pos, be -> be.setTop(game, name, score));
		}
		if (score > 0) {
			ArcadeGlobalScoresSavedData.get(level.method_8503()).submit(game.id(), name, score, level);
		}
		ArcadeProgress.onRunFinished(player, pos, game, score, rank, payout, jackpot, free);
		checkDaily(player, game, score, free);
		return rank;
	}

	// ---------------------------------------------------------------- tickets & inventory

	/** How many tickets the player could spend right now (loose tokens plus vouchers). */
	public static int ticketBalance(class_3222 player) {
		// Sums in a long and clamps to Integer.MAX_VALUE so large voucher stacks cannot overflow.
		// A stack of 3 vouchers worth 100 each adds 300.
		class_1661 inventory = player.method_31548();
		long total = 0L;
		for (int i = 0; i < inventory.method_5439(); i++) {
			class_1799 stack = inventory.method_5438(i);
			if (stack.method_31574(ArcadeEconomy.prizeItem())) {
				total += stack.method_7947();
			} else if (stack.method_31574(ModItems.TICKET_VOUCHER)) {
				total += (long) TicketVoucherItem.amount(stack) * stack.method_7947();
			}
		}
		return (int) Math.min(Integer.MAX_VALUE, total);
	}

	/**
	 * Spends tickets: loose tokens first, then vouchers (handing back the change if a voucher overshoots).
	 */
	public static boolean takeTickets(class_3222 player, int price) {
		if (price <= 0) {
			return true;
		}
		if (ticketBalance(player) < price) {
			return false;
		}
		int loose = countItems(player, ArcadeEconomy.prizeItem());
		int fromLoose = Math.min(loose, price);
		takeItems(player, ArcadeEconomy.prizeItem(), fromLoose);
		int left = price - fromLoose;
		class_1661 inventory = player.method_31548();
		while (left > 0) {
			int bestSlot = -1;
			int bestAmount = Integer.MAX_VALUE;
			// Use the smallest voucher first.
			for (int i = 0; i < inventory.method_5439(); i++) {
				class_1799 stack = inventory.method_5438(i);
				if (stack.method_31574(ModItems.TICKET_VOUCHER)) {
					int amount = TicketVoucherItem.amount(stack);
					// Strict less-than keeps the earliest slot among equal amounts, and zero-value
					// vouchers are never picked.
					if (amount > 0 && amount < bestAmount) {
						bestAmount = amount;
						bestSlot = i;
					}
				}
			}
			if (bestSlot < 0) {
				break; // cannot happen given the balance check above, but stay safe
			}
			class_1799 voucher = inventory.method_5438(bestSlot);
			// Removes one voucher from the stack even when the stack holds several of the same
			// value.
			voucher.method_7934(1);
			if (bestAmount > left) {
				giveStack(player, TicketVoucherItem.of(ModItems.TICKET_VOUCHER, bestAmount - left));
				left = 0;
			} else {
				left -= bestAmount;
			}
		}
		inventory.method_5431();
		return true;
	}

	/**
	 * Sums stack counts over every slot holding the item.
	 */
	public static int countItems(class_3222 player, class_1792 item) {
		class_1661 inventory = player.method_31548();
		int have = 0;
		for (int i = 0; i < inventory.method_5439(); i++) {
			class_1799 stack = inventory.method_5438(i);
			if (stack.method_31574(item)) {
				have += stack.method_7947();
			}
		}
		return have;
	}

	/**
	 * All or nothing: nothing is removed unless the full count is present, then slots are drained
	 * in index order.
	 */
	public static boolean takeItems(class_3222 player, class_1792 item, int count) {
		if (count <= 0) {
			return true;
		}
		if (countItems(player, item) < count) {
			return false;
		}
		class_1661 inventory = player.method_31548();
		int left = count;
		for (int i = 0; i < inventory.method_5439() && left > 0; i++) {
			class_1799 stack = inventory.method_5438(i);
			if (stack.method_31574(item)) {
				int take = Math.min(left, stack.method_7947());
				stack.method_7934(take);
				left -= take;
			}
		}
		inventory.method_5431();
		return true;
	}

	/** Returns how many BONUS tickets the hype jukebox added on top of {@code tickets}. */
	public static int giveTickets(class_3222 player, int tickets) {
		if (tickets <= 0) {
			return 0;
		}
		int bonus = hypeBonus(player, tickets);
		giveItems(player, ArcadeEconomy.prizeItem(), tickets + bonus);
		return bonus;
	}

	/** The jukebox's bonus on {@code tickets}, if any. */
	public static int hypeBonus(class_3222 player, int tickets) {
		int bonus = PartyMode.bonus(player, tickets);
		if (bonus > 0) {
			player.method_7339(ArcadeProgress.TICKETS_WON, bonus);
			player.method_43496(class_2561.method_43469("minigamesarcade.jukebox.hype_bonus", bonus)
				.method_27692(class_124.field_1076));
		}
		return bonus;
	}

	/**
	 * Splits the count into stacks no larger than the item's max stack size, treated as at least
	 * 1. 150 items with a max of 64 go out as 64, 64 and 22; a count of 0 or less gives nothing.
	 */
	public static void giveItems(class_3222 player, class_1792 item, int count) {
		int left = count;
		int max = Math.max(1, item.method_7882());
		while (left > 0) {
			int n = Math.min(left, max);
			left -= n;
			giveStack(player, new class_1799(item, n));
		}
	}

	/**
	 * Whatever insertion leaves in the stack is passed on to method_7328 rather than discarded.
	 */
	public static void giveStack(class_3222 player, class_1799 stack) {
		player.method_31548().method_7394(stack);
		if (!stack.method_7960()) {
			player.method_7328(stack, false);
		}
		player.method_31548().method_5431();
	}

	public static void withCabinet(class_3218 level, class_2338 pos, Consumer<ArcadeCabinetBlockEntity> action) {
		// Only touch cabinets whose chunk is loaded.
		if (level.method_8477(pos) && level.method_8321(pos) instanceof ArcadeCabinetBlockEntity be) {
			action.accept(be);
		}
	}

	/**
	 * Only the half whose HALF property equals field_12607 matches, so each two-block cabinet is
	 * recognised at one position.
	 */
	public static boolean isCabinet(class_3218 level, class_2338 pos) {
		class_2680 state = level.method_8320(pos);
		return state.method_26204() instanceof ArcadeCabinetBlock
			&& state.method_11654(ArcadeCabinetBlock.HALF) == class_2756.field_12607;
	}

	/**
	 * Same 8-block limit as sessionValid but measured from the block centre, and with no session
	 * check.
	 */
	public static boolean inReach(class_3222 player, class_2338 pos) {
		double reach = 8.0D;
		return !player.method_7325()
			&& player.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D) <= reach * reach;
	}

	/**
	 * Always sends the latest board for that game and cabinet, plus the current pot.
	 */
	private static void reply(class_3222 player, class_2338 pos, ArcadeGame game, ArcadeScoresSavedData data,
							  int rank, boolean accepted, int payout, int jackpot) {
		ServerPlayNetworking.send(player, new ScoresPayload(pos, game.id(), data.top(pos, game.id()), rank, accepted, payout, jackpot, currentPot(player)));
	}

	/**
	 * Boards are a list of at most 16, each bounded by BOARD_CODEC.
	 */
	public record OpenArcadePayload(class_2338 pos, List<List<ScoreEntry>> boards, int pot) implements class_8710 {
		public static final class_8710.class_9154<OpenArcadePayload> TYPE = new class_8710.class_9154<>(id("open_arcade"));
		public static final class_9139<class_9129, OpenArcadePayload> CODEC = class_9139.method_56436(
			class_2338.field_48404,
			OpenArcadePayload::pos,
			BOARD_CODEC.method_56433(class_9135.method_58000(16)),
			OpenArcadePayload::boards,
			class_9135.field_48550,
			OpenArcadePayload::pot,
			OpenArcadePayload::new
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * The game id is read as a string of at most 32 characters.
	 */
	public record StartRunPayload(class_2338 pos, String game) implements class_8710 {
		public static final class_8710.class_9154<StartRunPayload> TYPE = new class_8710.class_9154<>(id("start_run"));
		public static final class_9139<class_9129, StartRunPayload> CODEC = class_9139.method_56435(
			class_2338.field_48404,
			StartRunPayload::pos,
			class_9135.method_56364(32),
			StartRunPayload::game,
			StartRunPayload::new
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * token is 0 whenever status is a refusal.
	 */
	public record RunStartedPayload(class_2338 pos, String game, int status, long token, int pot) implements class_8710 {
		public static final class_8710.class_9154<RunStartedPayload> TYPE = new class_8710.class_9154<>(id("run_started"));
		public static final class_9139<class_9129, RunStartedPayload> CODEC = class_9139.method_56906(
			class_2338.field_48404,
			RunStartedPayload::pos,
			class_9135.method_56364(32),
			RunStartedPayload::game,
			class_9135.field_48550,
			RunStartedPayload::status,
			class_9135.field_48551,
			RunStartedPayload::token,
			class_9135.field_48550,
			RunStartedPayload::pot,
			RunStartedPayload::new
		);

		public boolean ok() {
			return status == START_OK || status == START_FREE;
		}

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * token must echo the value from RunStartedPayload for the score to count.
	 */
	public record SubmitScorePayload(class_2338 pos, String game, int score, long token) implements class_8710 {
		public static final class_8710.class_9154<SubmitScorePayload> TYPE = new class_8710.class_9154<>(id("submit_score"));
		public static final class_9139<class_9129, SubmitScorePayload> CODEC = class_9139.method_56905(
			class_2338.field_48404,
			SubmitScorePayload::pos,
			class_9135.method_56364(32),
			SubmitScorePayload::game,
			class_9135.field_48550,
			SubmitScorePayload::score,
			class_9135.field_48551,
			SubmitScorePayload::token,
			SubmitScorePayload::new
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * pos is encoded but handleForfeit releases the session's stored position instead.
	 */
	public record ForfeitRunPayload(class_2338 pos, long token) implements class_8710 {
		public static final class_8710.class_9154<ForfeitRunPayload> TYPE = new class_8710.class_9154<>(id("forfeit_run"));
		public static final class_9139<class_9129, ForfeitRunPayload> CODEC = class_9139.method_56435(class_2338.field_48404, ForfeitRunPayload::pos, class_9135.field_48551, ForfeitRunPayload::token, ForfeitRunPayload::new);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * Encodes eight fields in the listed order through StreamCodecCompat.composite.
	 */
	public record ScoresPayload(class_2338 pos, String game, List<ScoreEntry> scores, int rank, boolean accepted, int payout, int jackpotWon, int pot) implements class_8710 {
		public static final class_8710.class_9154<ScoresPayload> TYPE = new class_8710.class_9154<>(id("scores"));
		public static final class_9139<class_9129, ScoresPayload> CODEC = StreamCodecCompat.composite(
			class_2338.field_48404,
			ScoresPayload::pos,
			class_9135.method_56364(32),
			ScoresPayload::game,
			BOARD_CODEC,
			ScoresPayload::scores,
			class_9135.field_48550,
			ScoresPayload::rank,
			class_9135.field_48547,
			ScoresPayload::accepted,
			class_9135.field_48550,
			ScoresPayload::payout,
			class_9135.field_48550,
			ScoresPayload::jackpotWon,
			class_9135.field_48550,
			ScoresPayload::pot,
			ScoresPayload::new
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/** Today's daily challenge and the player's standing on it. */
	public record DailyPayload(String game, int target, boolean done, int streak, int bonus,
								boolean justCompleted) implements class_8710 {
		public static final class_8710.class_9154<DailyPayload> TYPE = new class_8710.class_9154<>(id("daily"));
		public static final class_9139<class_9129, DailyPayload> CODEC = class_9139.method_58025(
			class_9135.field_48554, DailyPayload::game,
			class_9135.field_48550, DailyPayload::target,
			class_9135.field_48547, DailyPayload::done,
			class_9135.field_48550, DailyPayload::streak,
			class_9135.field_48550, DailyPayload::bonus,
			class_9135.field_48547, DailyPayload::justCompleted,
			DailyPayload::new
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/** Somebody won the jackpot — sent to every player on the server. */
	public record JackpotWonPayload(String winner, String game, int amount) implements class_8710 {
		public static final class_8710.class_9154<JackpotWonPayload> TYPE = new class_8710.class_9154<>(id("jackpot_won"));
		public static final class_9139<class_9129, JackpotWonPayload> CODEC = class_9139.method_56436(
			class_9135.method_56364(64), JackpotWonPayload::winner,
			class_9135.method_56364(32), JackpotWonPayload::game,
			class_9135.field_48550, JackpotWonPayload::amount,
			JackpotWonPayload::new
		);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * Immutable; withRun builds a copy with a new run and cooldown time while keeping the cabinet
	 * binding.
	 */
	private record Session(class_5321<class_1937> dimension, class_2338 pos, long lastStartMs, @Nullable Run run) {
		Session withRun(@Nullable Run newRun, long newLastStartMs) {
			return new Session(this.dimension, this.pos, newLastStartMs, newRun);
		}

		@Nullable
		public Run run() {
			return run;
		}
	}

	/**
	 * startMs feeds the plausibility check, and free keeps the run out of the jackpot roll.
	 */
	private record Run(ArcadeGame game, long token, long startMs, boolean free) {
	}
}
