/*
 * Runs the server side of a claw crane game: it opens a cabinet for a player, charges for a play,
 * then judges the drop point the client reports back. Each player has one Session in a shared map,
 * keyed by UUID, that records the machine's dimension and position. open creates the session,
 * handleStart fills in a fresh nonzero token, and handleDrop consumes that token exactly once. A
 * drop picks the stocked prize nearest the reported point and rolls a grab chance, then a slip
 * chance, against that prize's grip. Every start attempt gets a ClawStartedPayload reply, and
 * every drop that gets past the token and validity checks gets a ClawResultPayload holding the
 * layouts before and after.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ClawRules;
import com.example.arcade.ClawStock;
import com.example.block.ClawMachineBlock;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.compat.StreamCodecCompat;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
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

import org.jetbrains.annotations.Nullable;

/**
 * Server side of the claw crane: sessions, paid starts and drops. The client
 * reports where the claw was dropped, and the server rolls a chance for the
 * nearest prize at that spot.
 */
public final class ClawNetworking {
	/**
	 * Status codes sent in ClawStartedPayload.status; ClawStartedPayload.ok() treats only START_OK
	 * and START_FREE as a successful start.
	 */
	public static final int START_OK = 0;
	public static final int START_FREE = 1;
	public static final int START_NO_FUNDS = 2;
	public static final int START_INVALID = 3;
	public static final int START_SOLD_OUT = 4;

	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Shared codec for integer lists, used for the machine layouts in both OpenClawPayload and the
	 * before and after fields of ClawResultPayload.
	 */
	private static final class_9139<class_9129, List<Integer>> INTS =
			class_9135.field_48550.method_56433(class_9135.method_58000(64)).method_56430();
	/**
	 * One session per player UUID, replaced on each open and removed when the player disconnects,
	 * so a stale session never outlives the connection.
	 */
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

	private static class_2960 id(String path) {
		return class_2960.method_60655("minigamesarcade", path);
	}

	private ClawNetworking() {
	}

	/**
	 * Registers the three server-to-client and two client-to-server payload types before adding
	 * receivers for the client-to-server ones.
	 */
	public static void register() {
		PayloadTypeRegistry.playS2C().register(OpenClawPayload.TYPE, OpenClawPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(ClawStartedPayload.TYPE, ClawStartedPayload.CODEC);
		PayloadTypeRegistry.playS2C().register(ClawResultPayload.TYPE, ClawResultPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ClawStartPayload.TYPE, ClawStartPayload.CODEC);
		PayloadTypeRegistry.playC2S().register(ClawDropPayload.TYPE, ClawDropPayload.CODEC);

		// Both receivers take the player from the context, then queue the handler with
		// server().execute, so the world and session changes happen in that queued task.
		ServerPlayNetworking.registerGlobalReceiver(ClawStartPayload.TYPE, (payload, context) -> {
			class_3222 player = context.player();
			context.server().execute(() -> handleStart(player, payload));
		});
		ServerPlayNetworking.registerGlobalReceiver(ClawDropPayload.TYPE, (payload, context) -> {
			class_3222 player = context.player();
			context.server().execute(() -> handleDrop(player, payload));
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.field_14140.method_5667()));
	}

	/**
	 * Returns null unless level.method_8477(pos) holds and the block entity at pos is a
	 * ClawMachineBlockEntity.
	 */
	@Nullable
	private static ClawMachineBlockEntity machine(class_3218 level, class_2338 pos) {
		return level.method_8477(pos) && level.method_8321(pos) instanceof ClawMachineBlockEntity be ? be : null;
	}

	/** Open the cabinet for a player, stocking it if needed. */
	public static void open(class_3222 player, class_2338 pos) {
		// Does nothing when no claw machine entity is found at pos, so no session is created and
		// nothing is sent.
		ClawMachineBlockEntity be = machine(player.method_51469(), pos);
		if (be == null) {
			return;
		}
		ClawStock.ensureStocked(be, player.method_37908().method_8510());
		Session previous = SESSIONS.get(player.method_5667());
		// The new session starts with token 0, so reopening abandons any play in progress and that
		// play's token can no longer be dropped.
		Session session = new Session(player.method_37908().method_27983(), pos.method_10062());
		// Carry the pacing window across a re-open so closing can't reset it.
		session.lastStartMs = previous != null ? previous.lastStartMs : 0L;
		SESSIONS.put(player.method_5667(), session);
		player.method_37908().method_8396(null, pos, class_3417.field_14725.comp_349(), class_3419.field_15245, 0.5F, 1.8F);
		if (be.soldOut()) {
			player.method_7353(class_2561.method_43471("minigamesarcade.claw.sold_out").method_27692(class_124.field_1061), true);
		}
		ServerPlayNetworking.send(player, new OpenClawPayload(pos.method_10062(), be.layout()));
	}

	/**
	 * A request counts only if the player has a session for exactly this position and dimension,
	 * the position passes method_8477, the block there is still a ClawMachineBlock, and
	 * ArcadeNetworking.inReach accepts the player.
	 */
	private static boolean valid(class_3222 player, @Nullable Session session, class_2338 pos) {
		class_3218 level = player.method_51469();
		return session != null && session.pos.equals(pos) && session.dimension.equals(level.method_27983())
				&& level.method_8477(pos)
				&& level.method_8320(pos).method_26204() instanceof ClawMachineBlock
				&& ArcadeNetworking.inReach(player, pos);
	}

	/**
	 * The checks run in a fixed order: session validity, pacing, machine present and not sold out,
	 * then payment. Items are taken only after every other check passes, and each rejection
	 * replies with token 0.
	 */
	private static void handleStart(class_3222 player, ClawStartPayload payload) {
		Session session = SESSIONS.get(player.method_5667());
		if (!valid(player, session, payload.pos())) {
			ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_INVALID, 0L));
			return;
		}
		long now = System.currentTimeMillis();
		// Starts closer than 750 ms apart are rejected with START_INVALID and do not update
		// lastStartMs.
		if (now - session.lastStartMs < 750L) {
			ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_INVALID, 0L));
			return;
		}
		ClawMachineBlockEntity be = machine(player.method_51469(), payload.pos());
		if (be == null || be.soldOut()) {
			ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(),
					be == null ? START_INVALID : START_SOLD_OUT, 0L));
			return;
		}
		// When player.method_56992() is true, the play costs nothing and the result reports
		// START_FREE; otherwise two play items must be taken or the reply is START_NO_FUNDS.
		boolean free = player.method_56992();
		if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), 2)) {
			ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(), START_NO_FUNDS, 0L));
			return;
		}
		long token;
		// Zero is reserved to mean no active play, so the loop draws again until the random token
		// is nonzero.
		do {
			token = RANDOM.nextLong();
		} while (token == 0L);
		// The session fields are written only on success, and lastStartMs moves forward here too,
		// so the 750 ms window counts from the last accepted start.
		session.token = token;
		session.startMs = now;
		session.free = free;
		session.lastStartMs = now;
		ArcadeProgress.onClawPlayed(player, free);
		player.method_37908().method_8396(player, payload.pos(), class_3417.field_14627,
				class_3419.field_15245, 0.5F, 1.4F);
		ServerPlayNetworking.send(player, new ClawStartedPayload(payload.pos(),
				free ? START_FREE : START_OK, token));
	}

	/**
	 * Drops whose token doesn't match the session's live token are ignored silently, with no
	 * reply.
	 */
	private static void handleDrop(class_3222 player, ClawDropPayload payload) {
		Session session = SESSIONS.get(player.method_5667());
		class_2338 pos = payload.pos();
		if (session == null || session.token == 0L || payload.token() != session.token) {
			return;
		}
		// The token is cleared before the validity and plausibility checks, so each token is
		// accepted at most once even when the drop is later rejected.
		long token = session.token;
		session.token = 0L;
		if (token != payload.token() || !valid(player, session, pos)) {
			return;
		}
		ClawMachineBlockEntity be = machine(player.method_51469(), pos);
		if (be == null) {
			return;
		}
		// Coordinates arrive as whole tenths of a block, so x10 = 37 becomes a drop at 3.7.
		float dropX = payload.x10() / 10.0F;
		float dropZ = payload.z10() / 10.0F;
		long elapsed = System.currentTimeMillis() - session.startMs;
		List<Integer> before = be.layout();
		// ClawRules.plausible judges the drop point together with the time since the start. A
		// rejected drop is logged and answered with accepted=false and the layout unchanged; the
		// play is already spent and nothing is refunded.
		if (!ClawRules.plausible(dropX, dropZ, elapsed)) {
			MiniGamesArcade.LOGGER.warn("Rejected implausible claw drop ({}, {}) from {} after {} ms",
					dropX, dropZ, player.method_5477().getString(), elapsed);
			ServerPlayNetworking.send(player, new ClawResultPayload(pos, false, -1, false, "", before, before));
			return;
		}

		// Find the stocked prize nearest to the drop point.
		List<Integer> slots = new ArrayList<>();
		// slots holds the stock indices whose prizeIndex is zero or more; an entry with a negative
		// prizeIndex is skipped.
		List<ClawMachineBlockEntity.Entry> stock = be.stock();
		for (int i = 0; i < stock.size(); i++) {
			if (stock.get(i).prizeIndex() >= 0) {
				slots.add(i);
			}
		}
		// With no stocked prizes, a paid play gets its two play items back, and the reply is
		// accepted with nothing grabbed and the layout unchanged.
		if (slots.isEmpty()) {
			if (!session.free) {
				ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), 2);
			}
			player.method_7353(class_2561.method_43471("minigamesarcade.claw.sold_out").method_27692(class_124.field_1061), true);
			ServerPlayNetworking.send(player, new ClawResultPayload(pos, true, -1, false, "", before, before));
			return;
		}
		// best is a position in slots, not in stock, so stock.get(slots.get(best)) gives the
		// entry. On equal distances the strict comparison keeps the earlier slot.
		int best = -1;
		float bestDist = Float.MAX_VALUE;
		for (int k = 0; k < slots.size(); k++) {
			ClawMachineBlockEntity.Entry entry = stock.get(slots.get(k));
			float d = (float) Math.hypot(entry.x() - dropX, entry.z() - dropZ);
			if (d < bestDist) {
				bestDist = d;
				best = k;
			}
		}

		// grabbed stays -1 and prizeId stays empty unless a grab happens; grabbed is reported as
		// the position in slots, not the stock index.
		int grabbed = -1;
		boolean slipped = false;
		String prizeId = "";
		ClawMachineBlockEntity.Entry entry = stock.get(slots.get(best));
		ArcadeEconomy.ClawPrize prize = ArcadeEconomy.clawPrizes().get(entry.prizeIndex());
		// The chance comes from the distance to the nearest prize, that prize's grip and the
		// constant 0.75; a chance of zero or less skips the roll entirely.
		float chance = ClawRules.grabChance(bestDist, prize.grip(), 0.75F);
		if (chance > 0.0F && RANDOM.nextFloat() < chance) {
			grabbed = best;
			// Weaker grips make a held prize slip more often.
			float slip = 0.18F * (2.0F - Math.min(1.0F, prize.grip()));
			// The slip chance is 0.18 × (2 − min(1, grip)): grip 1.0 or more gives 0.18, grip 0.5
			// gives 0.27 and grip 0 gives 0.36.
			if (RANDOM.nextFloat() < slip) {
				slipped = true;
				float[] spot = ClawStock.slipSpot(entry);
				// A slipped prize stays in the machine at the spot from ClawStock.slipSpot, so the
				// player wins nothing and the layout changes.
				be.move(slots.get(best), spot[0], spot[1]);
			} else {
				// On a clean grab the entry is removed from the machine before any reward is
				// handed out.
				prizeId = prize.id();
				be.remove(slots.get(best), player.method_37908().method_8510());
				if (session.free) {
				}
				// Each stack from the prize's rewards supplier is passed through method_7972 and
				// handed to ArcadeNetworking.giveStack.
				for (class_1799 stack : prize.rewards().get()) {
					ArcadeNetworking.giveStack(player, stack.method_7972());
				}
				ArcadeProgress.onClawWon(player, prize);
				player.method_37908().method_8396(null, pos, class_3417.field_14709, class_3419.field_15245, 0.6F, 1.3F);
				// Rare prizes are announced to the whole server player list, with the player's
				// name and the prize name in separate colours.
				if (prize.rare()) {
					player.method_37908().method_8503().method_3760().method_43514(
							class_2561.method_43469("minigamesarcade.claw.rare_broadcast",
									class_2561.method_43470(player.method_5477().getString()).method_27692(class_124.field_1075),
									class_2561.method_43471(prize.nameKey()).method_27692(class_124.field_1076))
									.method_27692(class_124.field_1065),
							false);
				}
				if (be.soldOut()) {
					player.method_7353(class_2561.method_43471("minigamesarcade.claw.sold_out").method_27692(class_124.field_1061), true);
				}
			}
		}
		// Sends both layouts, so the client has the layout before and after the drop, including a
		// prize that slipped or was removed.
		ServerPlayNetworking.send(player, new ClawResultPayload(pos, true, grabbed, slipped, prizeId, before, be.layout()));
	}

	// ---------------- payloads ----------------

	public record OpenClawPayload(class_2338 pos, List<Integer> layout) implements class_8710 {
		/**
		 * Each payload type is identified under the minigamesarcade namespace by its own path.
		 */
		public static final class_8710.class_9154<OpenClawPayload> TYPE = new class_8710.class_9154<>(id("open_claw"));
		public static final class_9139<class_9129, OpenClawPayload> CODEC =
				class_9139.method_56435(class_2338.field_48404, OpenClawPayload::pos,
						INTS, OpenClawPayload::layout, OpenClawPayload::new);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * Sent by the client to ask for a start; it carries only the cabinet position, and the server
	 * decides cost and token.
	 */
	public record ClawStartPayload(class_2338 pos) implements class_8710 {
		public static final class_8710.class_9154<ClawStartPayload> TYPE = new class_8710.class_9154<>(id("claw_start"));
		public static final class_9139<class_9129, ClawStartPayload> CODEC =
				class_9139.method_56434(class_2338.field_48404, ClawStartPayload::pos, ClawStartPayload::new);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * token is nonzero only when status is START_OK or START_FREE; the client must echo it in
	 * ClawDropPayload.
	 */
	public record ClawStartedPayload(class_2338 pos, int status, long token) implements class_8710 {
		public static final class_8710.class_9154<ClawStartedPayload> TYPE = new class_8710.class_9154<>(id("claw_started"));
		public static final class_9139<class_9129, ClawStartedPayload> CODEC =
				class_9139.method_56436(class_2338.field_48404, ClawStartedPayload::pos,
						class_9135.field_48550, ClawStartedPayload::status,
						class_9135.field_48551, ClawStartedPayload::token, ClawStartedPayload::new);

		public boolean ok() {
			return status == START_OK || status == START_FREE;
		}

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/** Drop position in tenths of a block, plus the play's token. */
	public record ClawDropPayload(class_2338 pos, long token, int x10, int z10) implements class_8710 {
		/**
		 * x10 and z10 are encoded as ints and the token as a long, matching how handleDrop reads
		 * them.
		 */
		public static final class_8710.class_9154<ClawDropPayload> TYPE = new class_8710.class_9154<>(id("claw_drop"));
		public static final class_9139<class_9129, ClawDropPayload> CODEC =
				class_9139.method_56905(class_2338.field_48404, ClawDropPayload::pos,
						class_9135.field_48551, ClawDropPayload::token,
						class_9135.field_48550, ClawDropPayload::x10,
						class_9135.field_48550, ClawDropPayload::z10, ClawDropPayload::new);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * The play's outcome, with the machine's layouts before and after the drop.
	 */
	public record ClawResultPayload(class_2338 pos, boolean accepted, int grabbed, boolean slipped, String prize,
			List<Integer> before, List<Integer> layout) implements class_8710 {
		/**
		 * prize is an empty string unless a prize was won, and grabbed is -1 when nothing was
		 * grabbed.
		 */
		public static final class_8710.class_9154<ClawResultPayload> TYPE = new class_8710.class_9154<>(id("claw_result"));
		public static final class_9139<class_9129, ClawResultPayload> CODEC =
				StreamCodecCompat.composite(class_2338.field_48404, ClawResultPayload::pos,
						class_9135.field_48547, ClawResultPayload::accepted,
						class_9135.field_48550, ClawResultPayload::grabbed,
						class_9135.field_48547, ClawResultPayload::slipped,
						class_9135.method_56364(64), ClawResultPayload::prize,
						INTS, ClawResultPayload::before,
						INTS, ClawResultPayload::layout, ClawResultPayload::new);

		@Override
		public class_8710.class_9154<? extends class_8710> method_56479() {
			return TYPE;
		}
	}

	/**
	 * dimension and pos fix the one machine the session belongs to; the remaining fields are
	 * mutable play state.
	 */
	private static final class Session {
		final class_5321<class_1937> dimension;
		final class_2338 pos;
		/**
		 * Zero means no play is running. startMs is used for the elapsed time of a drop, free
		 * decides the refund when the machine is empty, and lastStartMs sets the 750 ms pace.
		 */
		long token;
		long startMs;
		boolean free;
		long lastStartMs;

		Session(class_5321<class_1937> dimension, class_2338 pos) {
			this.dimension = dimension;
			this.pos = pos;
		}
	}
}
