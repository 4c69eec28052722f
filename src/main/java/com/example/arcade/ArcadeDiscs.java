/*
 * Registers one sound event and one item for each entry of DISCS, with each item's song key
 * pointing at the disc's id in class_7924.field_52176. ITEMS is filled in DISCS order, so index i
 * means the same disc in both lists, and item() and of() rely on this. register() returns at once
 * when ITEMS already holds entries, so a second call registers nothing.
 */
package com.example.arcade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1814;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9793;

import org.jetbrains.annotations.Nullable;

/**
 * The arcade tracks pressed as music discs: each disc item is a jukebox disc
 * carrying its track as the song, so any jukebox plays it.
 */
public final class ArcadeDiscs {
	/** a disc track; its index in DISCS is also its item's index in items() */
	public record Disc(String id, int bpm, int meter, int comparator, float seconds, int price) {
		/**
		 * For "tilt" this gives minigamesarcade:music_disc.tilt, while itemName() gives
		 * music_disc_tilt.
		 */
		public class_2960 soundId() {
			return class_2960.method_60655("minigamesarcade", "music_disc." + id);
		}

		public class_5321<class_9793> songKey() {
			return class_5321.method_29179(class_7924.field_52176, class_2960.method_60655("minigamesarcade", id));
		}

		public String itemName() {
			return "music_disc_" + id;
		}
	}

	public static final List<Disc> DISCS = List.of(
		new Disc("insert_coin", 140, 4, 1, 135.0F, 180),
		new Disc("roll_up", 168, 3, 2, 158.36F, 180),
		new Disc("tilt", 170, 4, 3, 111.71F, 180),
		new Disc("pachinko_plinks", 116, 4, 4, 162.31F, 200),
		new Disc("lawn_and_order", 118, 4, 5, 159.61F, 220),
		new Disc("dance_dash", 124, 4, 6, 152.03F, 220),
		new Disc("hog_wild", 176, 2, 7, 101.86F, 200),
		new Disc("lane_lights", 116, 4, 8, 162.31F, 240),
		new Disc("grab_a_plush", 132, 4, 9, 143.0F, 200),
		new Disc("neon_nights", 112, 4, 10, 168.0F, 260));

	/**
	 * Stays empty until register() runs, so before then item() throws and of() returns null.
	 */
	private static final List<class_1792> ITEMS = new ArrayList<>();

	private ArcadeDiscs() {
	}

	public static void register() {
		if (!ITEMS.isEmpty()) {
			return;
		}
		for (Disc disc : DISCS) {
			class_2960 sound = disc.soundId();
			class_2378.method_10230(class_7923.field_41172, sound, class_3414.method_47908(sound));
			class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197,
				class_2960.method_60655("minigamesarcade", disc.itemName()));
			class_1792 item = new class_1792(new class_1792.class_1793()
				.method_7889(1)
				.method_7894(class_1814.field_8903)
				.method_60745(disc.songKey()));
			ITEMS.add(class_2378.method_39197(class_7923.field_41178, key, item));
		}
	}

	public static List<class_1792> items() {
		return ITEMS;
	}

	/**
	 * List.get throws IndexOutOfBoundsException for any index outside 0 to 9.
	 */
	public static class_1792 item(int index) {
		return ITEMS.get(index);
	}

	@Nullable
	public static Disc of(class_1799 stack) {
		// indexOf compares the stack's class_1792 against the registered discs; any other item
		// gives -1, and so null.
		int i = ITEMS.indexOf(stack.method_7909());
		return i < 0 ? null : DISCS.get(i);
	}
}
