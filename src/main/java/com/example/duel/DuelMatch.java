package com.example.duel;

import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/**
 * Server-side state of one duel between two players. Each game implements its own rules,
 * driven by a seeded random source.
 */
public abstract class DuelMatch {
	public final int id;
	public final String game;
	/**
	 * Index 0 is the challenger and index 1 the accepting player. DuelManager fills both right
	 * after create.
	 */
	public final UUID[] players = new UUID[2];
	public final String[] names = new String[2];
	/** Whether each side plays for free (creative mode). */
	public final boolean[] free = new boolean[2];
	public final class_5321<class_1937> dimension;
	public final class_2338 cabinet;
	public final long seed;
	/**
	 * 60 ticks. DuelManager counts this down, and step runs only once it reaches 0.
	 */
	public int countdown = 60;
	public int ticks;

	protected DuelMatch(int id, String game, class_5321<class_1937> dimension, class_2338 cabinet, long seed) {
		this.id = id;
		this.game = game;
		this.dimension = dimension;
		this.cabinet = cabinet;
		this.seed = seed;
	}

	/** 0 or 1 for a player, -1 for anyone not in this duel. */
	public int side(UUID player) {
		// Until the players are filled in, the slots are null and this returns -1.
		if (player.equals(players[0])) return 0;
		if (player.equals(players[1])) return 1;
		return -1;
	}

	/** Advances the game by one tick; runs only once the countdown is over. */
	public abstract void step();

	/** Applies one player input. */
	public abstract void input(int side, int action, int value);

	/** The winning side, {@link #DRAW}, or {@link #RUNNING} while the match goes on. */
	public abstract int result();

	/** Whether a finished match was decided by the time limit. False by default. */
	public boolean timedOut() {
		return false;
	}

	/** Called before each simulation step. Does nothing by default. */
	public void beginTick() {}

	/** Encodes the state sent to both clients. */
	public abstract byte[] encode();

	/** The score of the given side. */
	public abstract int score(int side);

	/**
	 * Both are negative so they never equal a side index 0 or 1.
	 */
	public static final int RUNNING = -2;
	public static final int DRAW = -1;

	/**
	 * Returns null for an unknown game, so callers must check.
	 */
	public static DuelMatch create(int id, String game, class_5321<class_1937> dimension,
								   class_2338 cabinet, long seed) {
		return switch (game) {
			case "snake_duel" -> new SnakeDuel(id, dimension, cabinet, seed);
			case "block_battle" -> new BlockBattle(id, dimension, cabinet, seed);
			case "pong_duel" -> new PongDuel(id, dimension, cabinet, seed);
			default -> null;
		};
	}
}
