package com.example.duel;

import java.util.Random;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/**
 * Paddle lockstep: the server owns the ball and both paddles, clients send a desired paddle position only.
 * First to five points, or more points when the timer expires.
 */
public final class PongDuel extends DuelMatch {
	private final Random random;
	/** Paddle centres on a 0 to 100 scale. */
	private final float[] paddle = {50, 50};
	/**
	 * target holds the position a client asked for. The paddle moves toward it by at most 4.5 per
	 * step.
	 */
	private final float[] target = {50, 50};
	private final int[] points = new int[2];
	/**
	 * Ball position and velocity in field units: x runs roughly 0 to 160 with paddles at 8 and
	 * 152, and y is kept between 2 and 98.
	 */
	private float bx, by, vx, vy;
	private int serveDelay;
	private int rally;
	private int result = RUNNING;
	private boolean timedOut;

	public PongDuel(int id, class_5321<class_1937> dimension, class_2338 cabinet, long seed) {
		super(id, "pong_duel", dimension, cabinet, seed);
		// Seeded from the match seed, so the serve directions and angles follow from the seed
		// alone.
		random = new Random(seed);
		serve(random.nextBoolean() ? 1 : -1);
	}

	private void serve(int toward) {
		// Every serve starts at the centre, x 80 and y 50, of the 160 by 100 field.
		bx = 80;
		by = 50;
		// The angle lies within ±0.45 radians, and the serve speed is 2.2 per step.
		double angle = (random.nextDouble() - 0.5) * 0.9;
		vx = (float) Math.cos(angle) * 2.2f * toward;
		vy = (float) Math.sin(angle) * 2.2f;
		// The ball waits 30 steps before moving.
		serveDelay = 30;
		rally = 0;
	}

	@Override public void input(int side, int action, int value) {
		if (action == 8) {
			// value is in tenths and clamped: 505 becomes 50.5, and 1200 becomes 100.
			target[side] = Math.max(0, Math.min(100, value / 10f));
		}
	}

	@Override public void step() {
		ticks++;
		if (result != RUNNING) return;
		float half = 11.0f;
		for (int s = 0; s < 2; s++) {
			float speed = 4.5f;
			float d = target[s] - paddle[s];
			d = Math.max(-speed, Math.min(speed, d));
			// Clamped to 11..89 so the whole paddle, 11 either side of its centre, stays on the
			// field.
			paddle[s] = Math.max(half, Math.min(100 - half, paddle[s] + d));
		}
		// At 20 ticks a second this is four minutes of play after the countdown. It is checked
		// before the serve delay, so time can run out during a serve pause.
		if (ticks >= 4800) {
			timedOut = true;
			result = points[0] == points[1] ? DRAW : (points[0] > points[1] ? 0 : 1);
			return;
		}
		if (serveDelay > 0) {
			serveDelay--;
			return;
		}

		// two half steps keep a fast ball from passing through a paddle
		for (int sub = 0; sub < 2; sub++) {
			// With speed capped at 5.0, each half step moves at most 2.5 in x, which is less than
			// the 4 unit catch window behind a paddle.
			bx += vx / 2;
			by += vy / 2;
			if (by < 2) {
				by = 2;
				vy = Math.abs(vy);
			} else if (by > 98) {
				by = 98;
				vy = -Math.abs(vy);
			}

			float leftX = 8.0f, rightX = 152.0f;
			// The ball is caught up to 4 units past the paddle face and within 13 of its centre.
			// The direction check stops a ball that is already leaving from bouncing again.
			if (vx < 0 && bx <= leftX && bx > leftX - 4 && Math.abs(by - paddle[0]) <= half + 2) {
				bounce(0, leftX);
			} else if (vx > 0 && bx >= rightX && bx < rightX + 4 && Math.abs(by - paddle[1]) <= half + 2) {
				bounce(1, rightX);
			}

			// A point counts only once the ball is 4 units beyond the field edge, well past the
			// paddle.
			if (bx < -4) {
				point(1);
				// Returning skips the second half step, which would otherwise move the newly
				// served ball.
				return;
			}
			if (bx > 164) {
				point(0);
				return;
			}
		}
	}

	/** Classic pong physics: angle depends on where along the paddle the ball lands, speed builds per rally. */
	private void bounce(int side, float x) {
		float half = 11.0f;
		// A ball hitting 5.5 above the paddle centre gives off 0.5 and leaves at 0.5 radians. Hits
		// beyond the paddle end are treated as hits on the end.
		float off = Math.max(-1f, Math.min(1f, (by - paddle[side]) / half));
		rally++;
		// Each hit adds 0.18. The 15th hit reaches 4.9, and from the 16th the speed is capped at
		// 5.0.
		float speed = Math.min(5.0f, 2.2f + rally * 0.18f);
		double angle = off * 1.0;   // up to one radian off the horizontal
		vx = (float) Math.cos(angle) * speed * (side == 0 ? 1 : -1);
		vy = (float) Math.sin(angle) * speed;
		// Snapping to the paddle face keeps the ball from staying behind it.
		bx = x;
	}

	private void point(int side) {
		points[side]++;
		// A side that scores its 5th point wins. Otherwise the next serve goes toward the side
		// that just conceded.
		if (points[side] >= 5) result = side;
		else serve(side == 0 ? 1 : -1);
	}

	@Override public int result() {return result;}

	@Override public boolean timedOut() {
		return timedOut;
	}

	@Override public int score(int side) {return points[side];}

	@Override
	public byte[] encode() {
		com.example.duel.DuelBuf buf = new com.example.duel.DuelBuf();
		buf.i(ticks);
		// Values are scaled before rounding: bx 80.0 is sent as 800 and vx 2.2 as 220.
		buf.s(Math.round(bx * 10)).s(Math.round(by * 10))
				.s(Math.round(vx * 100)).s(Math.round(vy * 100));
		buf.s(Math.round(paddle[0] * 10)).s(Math.round(paddle[1] * 10));
		// The rally count is capped at 255 before it is written.
		buf.b(points[0]).b(points[1]).b(serveDelay).b(Math.min(255, rally));
		return buf.bytes();
	}
}
