package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.server.MinecraftServer;

/**
 * Daily cabinet challenges: everyone gets the same one per UTC day, derived
 * from the day number and world seed, so the challenge itself is never
 * stored. Only the streak is per-player.
 */
public final class ArcadeDailySavedData extends CompatSavedData {
	/**
	 * Keys are uuid strings and each value is [last completed day, streak]; players with no entry
	 * are simply absent.
	 */
	public static final Codec<ArcadeDailySavedData> CODEC = RecordCodecBuilder.create(i -> i
		.group(Codec.unboundedMap(Codec.STRING, Codec.LONG.listOf())
			.optionalFieldOf("players", Map.of()).forGetter(d -> d.players))
		.apply(i, ArcadeDailySavedData::new));

	public static final SavedDataType<ArcadeDailySavedData> TYPE = new SavedDataType<>(
		class_2960.method_60655("minigamesarcade", "arcade_daily"),
		ArcadeDailySavedData::new, CODEC, class_4284.field_45083);

	/** player uuid -> [last completed day, streak count] */
	private final Map<String, List<Long>> players;

	public record Challenge(long day, ArcadeGame game, int target) {
	}

	/** @param done whether THIS player already took today's */
	public record Status(Challenge challenge, boolean done, int streak, int bonus) {
	}

	public ArcadeDailySavedData() {
		this(Map.of());
	}

	public ArcadeDailySavedData(Map<String, List<Long>> players) {
		this.players = new HashMap<>(players);
	}

	public static ArcadeDailySavedData get(MinecraftServer server) {
		return CompatSavedData.get(server.method_30002().method_17983(), TYPE);
	}

	/**
	 * This is the epoch day in UTC, so the challenge changes at UTC midnight for every player at
	 * once.
	 */
	public static long today() {
		return LocalDate.now(ZoneOffset.UTC).toEpochDay();
	}

	/** the day's challenge — deterministic in (day, seed), never stored */
	public static Challenge challenge(MinecraftServer server) {
		long day = today();
		// The * binds before ^, so this is (day * constant) ^ seed, then mixed. The same day and
		// seed always give the same game and tier.
		long h = day * 0x9E3779B97F4A7C15L ^ server.method_30002().method_8412();
		h ^= h >>> 33;
		h *= 0xff51afd7ed558ccdL;
		h ^= h >>> 33;
		ArcadeGame[] games = ArcadeGame.cabinetGames();
		// floorMod keeps the index within 0..length-1 even when h is negative.
		ArcadeGame game = games[Math.floorMod(h, games.length)];
		// about a quarter of days ask for tier 2, the rest for tier 1
		int tier = Math.floorMod(h >>> 20, 4L) == 0L ? 2 : 1;
		// The tier is clamped to the game's last tier: a game with two tiers uses tier 1 even on a
		// tier-2 day.
		tier = Math.min(tier, game.tiers().size() - 1);
		return new Challenge(day, game, game.tiers().get(tier).minScore());
	}

	private long[] state(UUID player) {
		List<Long> l = players.get(player.toString());
		// A missing or short entry reads as never completed. The day is far below any real day, so
		// it matches neither today nor yesterday.
		return l == null || l.size() < 2 ? new long[] { Long.MIN_VALUE / 2, 0L }
			: new long[] { l.get(0), l.get(1) };
	}

	/** the streak the player is actually ON — dead (0) if they skipped a day */
	public int currentStreak(UUID player) {
		long[] st = state(player);
		// For example, after completing on day 100, today 101 keeps the streak and today 102 gives
		// 0.
		boolean alive = st[0] >= today() - 1L; // completed today or yesterday
		return alive ? (int) st[1] : 0;
	}

	public Status status(MinecraftServer server, UUID player) {
		Challenge c = challenge(server);
		long[] st = state(player);
		boolean done = st[0] == c.day();
		// the streak a completion TODAY would pay; a break resets it to 1
		int streak = done ? (int) st[1]
			: st[0] == c.day() - 1L ? (int) st[1] + 1 : 1;
		return new Status(c, done, streak, ArcadeEconomy.dailyBonus(streak));
	}

	/**
	 * Completes today's challenge for this player: marks it done, advances the
	 * streak, and returns the resulting status.
	 *
	 * @return the status AFTER completion, or null if it was already done
	 */
	public Status complete(MinecraftServer server, UUID player) {
		Status s = status(server, player);
		if (s.done()) {
			// A second completion on the same day changes nothing and returns null instead of
			// paying again.
			return null;
		}
		// s.streak() already includes the +1 or the reset to 1 from status().
		players.put(player.toString(), List.of(s.challenge().day(), (long) s.streak()));
		method_80();
		return new Status(s.challenge(), true, s.streak(), s.bonus());
	}
}
