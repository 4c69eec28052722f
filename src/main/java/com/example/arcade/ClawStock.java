package com.example.arcade;

import com.example.block.entity.ClawMachineBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.class_124;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Keeps a claw-machine cabinet stocked with prizes.
 *
 * <p>A machine that was never stocked is filled on its first check; after that it is topped up
 * again whenever its restock time has passed.
 */
public final class ClawStock {
	private static final Random RANDOM = new Random();

	private ClawStock() {
	}

	/** Server tick hook; does its work once a second, staggered by block position. */
	public static void tick(class_1937 level, class_2338 pos, ClawMachineBlockEntity be) {
		// Runs only when the value from method_8510 plus pos.method_10063() is a multiple of 20.
		// Each machine works on one call in twenty, and machines at different positions fall on
		// different calls. A negative sum still passes only at remainder zero.
		if (!(level instanceof class_3218 server) || (level.method_8510() + pos.method_10063()) % 20 != 0L) {
			return;
		}

		long now = level.method_8510();
		if (!be.stocked()) {
			// Never stocked yet: fill it.
			fill(be, now, false);
		} else if (now >= be.nextRestock()) {
			// Restock time has passed.
			restock(server, pos, be, now);
		}
	}

	/** Fills a machine that was never stocked. */
	public static void ensureStocked(ClawMachineBlockEntity be, long now) {
		if (!be.stocked()) {
			fill(be, now, false);
		}
	}

	/** Tops the cabinet up to eight prizes, keeping the ones still in it; a partial fill also swaps two prizes. */
	private static void fill(ClawMachineBlockEntity be, long now, boolean partial) {
		List<ClawMachineBlockEntity.Entry> list = new ArrayList<>();

		// Keep the prizes still in the cabinet.
		for (ClawMachineBlockEntity.Entry e : be.stock()) {
			// Entries with a negative prizeIndex are dropped, so their spots get new random
			// entries below.
			if (e.prizeIndex() >= 0) {
				list.add(e);
			}
		}

		if (partial) {
			// Swap the prize at up to two existing spots for a freshly rolled one.
			for (int n = 0; n < 2 && !list.isEmpty(); n++) {
				// Picks with replacement, so both rolls can hit the same spot. A single kept prize
				// is rerolled twice, and an empty list skips this step.
				int i = RANDOM.nextInt(list.size());
				ClawMachineBlockEntity.Entry old = list.get(i);
				list.set(i, new ClawMachineBlockEntity.Entry(rollPrize(), old.x(), old.z()));
			}
		}

		int target = 8;
		// Only adds, so a list already holding eight or more is stored at its current size.
		while (list.size() < target) {
			list.add(randomEntry(list));
		}

		// The next timed restock is 24000 after now; for example, now 1000 gives 25000.
		be.restocked(list, now, now + 24000L);
	}

	/** Timed restock: refresh the prizes and celebrate. */
	private static void restock(class_3218 level, class_2338 pos, ClawMachineBlockEntity be, long now) {
		fill(be, now, true);
		double x = pos.method_10263() + 0.5;
		double y = pos.method_10264() + 1.45;
		double z = pos.method_10260() + 0.5;

		// Visible and audible feedback that the machine was restocked.
		level.method_14199(class_2398.field_11211, x, y, z, 14, 0.30, 0.30, 0.30, 0.0);
		level.method_14199(class_2398.field_11207, x, y + 0.3, z, 6, 0.25, 0.20, 0.25, 0.02);
		level.method_8396(null, pos.method_10084(), class_3417.field_14725.comp_349(), class_3419.field_15245, 0.7f, 1.4f);
		level.method_8396(null, pos.method_10084(), class_3417.field_15197, class_3419.field_15245, 0.5f, 0.8f);

		double r2 = 16.0 * 16.0;
		for (class_3222 p : level.method_18456()) {
			// r2 is 256, and only players whose method_5649 value is at most that get the message.
			if (p.method_5649(x, y, z) <= r2) {
				p.method_7353(class_2561.method_43471("minigamesarcade.claw.restocked").method_27692(class_124.field_1065), true);
			}
		}
	}

	/** A prize id rolled from the claw shelf (see {@link ArcadeEconomy#rollClawPrize}). */
	private static String rollPrize() {
		return ArcadeEconomy.clawPrizes().get(ArcadeEconomy.rollClawPrize(RANDOM)).id();
	}

	/** A random resting spot outside the corner, spread away from existing prizes where possible. */
	public static ClawMachineBlockEntity.Entry randomEntry(List<ClawMachineBlockEntity.Entry> existing) {
		float x = 0.0f;
		float z = 0.0f;
		// Up to 30 tries for a spot outside the corner and at least 11 from every existing prize.
		// x spans 6..94 and z spans 6..54. If all tries fail, the last roll is used even when it
		// crowds a prize.
		for (int tries = 0; tries < 30; tries++) {
			x = 6.0f + RANDOM.nextFloat() * 88.0f;
			z = 6.0f + RANDOM.nextFloat() * 48.0f;
			if (x < 20.0f && z < 20.0f) {
				continue; // Keep the corner free.
			}
			boolean clear = true;
			for (ClawMachineBlockEntity.Entry e : existing) {
				if (Math.hypot(e.x() - x, e.z() - z) < 11.0) {
					clear = false;
					break;
				}
			}
			if (clear) {
				break;
			}
		}
		if (x < 20.0f && z < 20.0f) {
			x = 20.0f + RANDOM.nextFloat() * 74.0f; // Out of tries inside the corner: move it out along x.
		}
		return new ClawMachineBlockEntity.Entry(rollPrize(), x, z);
	}

	/** Where a failed grab knocks the prize: near the grab spot, never into the corner. */
	public static float[] slipSpot(ClawMachineBlockEntity.Entry e) {
		// Nudges x by up to ±8 and z by up to ±6, then clamps to the same 6..94 by 6..54 area. For
		// example, a prize at (10, 8) nudged to (12, 10) lands in the corner and is pushed to x =
		// 20.
		float nx = Math.max(6.0f, Math.min(94.0f, e.x() + (RANDOM.nextFloat() - 0.5f) * 16.0f));
		float nz = Math.max(6.0f, Math.min(54.0f, e.z() + (RANDOM.nextFloat() - 0.5f) * 12.0f));
		if (nx < 20.0f && nz < 20.0f) {
			nx = 20.0f;
		}
		return new float[] {nx, nz};
	}
}
