package com.example.arcade;

import com.example.MiniGamesArcade;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.jetbrains.annotations.Nullable;

/**
 * The song catalogue: JSON files under {@code dance_songs/} in the server's resources, loaded
 * when the server starts and again after a successful data-pack reload.
 *
 * <p>Each song keeps the exact JSON text it was parsed from, which is sent to the client when
 * a run starts.
 */
public final class DanceSongs {
	private static final String FOLDER = "dance_songs";

	/** Largest song file accepted, in characters. */
	private static final int MAX_JSON_CHARS = 400_000;

	/** A parsed song plus the exact text it came from. */
	public record Entry(DanceChart.Song song, String json) {
	}

	/**
	 * load replaces each reference with a new immutable collection, and callers never see a list
	 * being filled.
	 */
	private static volatile List<Entry> songs = List.of();
	private static volatile Map<String, Entry> byId = Map.of();

	private DanceSongs() {
	}

	public static void register() {
		ServerLifecycleEvents.SERVER_STARTED.register(server -> load(server.method_34864()));
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register(
				(server, resources, success) -> {
					// A failed reload keeps the previous catalogue.
					if (success) {
						load(resources);
					}
				});
	}

	public static List<Entry> all() {
		return songs;
	}

	/** The song with the given id, if any. */
	public static @Nullable Entry get(String id) {
		return byId.get(id);
	}

	/** Reloads the catalogue from the given resources. */
	public static void load(net.minecraft.class_3300 resources) {
		// Built fully in a local list before being published.
		List<Entry> loaded = new ArrayList<>();
		var found = resources.method_14488(FOLDER, loc -> loc.method_12832().endsWith(".json"));
		for (var resource : found.entrySet()) {
			net.minecraft.class_2960 file = resource.getKey();
			// Id = the path under the folder without ".json", prefixed with the file's namespace
			// unless it is this mod's own.
			String path = file.method_12832();
			// For example, "dance_songs/pack/song.json" gives "pack/song", and from another
			// namespace "other:pack/song".
			String name = path.substring(FOLDER.length() + 1, path.length() - ".json".length());
			String id = file.method_12836().equals("minigamesarcade") ? name : file.method_12836() + ":" + name;

			try (Reader reader = resource.getValue().method_43039()) {
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[8192];
				int n;
				// The size limit is checked after each chunk of up to 8192 characters. An oversize
				// file fails the moment its text passes 400 000.
				while ((n = reader.read(buf)) > 0) {
					sb.append(buf, 0, n);
					if (sb.length() > MAX_JSON_CHARS) {
						throw new IllegalArgumentException("file is larger than " + MAX_JSON_CHARS + " characters");
					}
				}
				String json = sb.toString();
				// A parse error skips only this file, and the rest of the catalogue still loads.
				loaded.add(new Entry(DanceChart.parse(id, json), json));
			} catch (IOException | IllegalArgumentException ex) {
				MiniGamesArcade.LOGGER.warn("Dance Dash: skipped song {} ({}): {}", id, file, ex.getMessage());
			}
		}
		// Sorted by the song's order value, with ties broken by title.
		loaded.sort(Comparator.comparingInt((Entry e) -> e.song().order()).thenComparing(e -> e.song().title()));

		Map<String, Entry> map = new HashMap<>();
		for (Entry entry : loaded) {
			// If two entries share an id, the later one in sorted order wins the lookup, but both
			// stay in the list.
			map.put(entry.song().id(), entry);
		}
		songs = List.copyOf(loaded);
		byId = Map.copyOf(map);
		MiniGamesArcade.LOGGER.info("Dance Dash: loaded {} song(s)", loaded.size());
	}

	/** The score-board key for one song and difficulty. */
	public static String boardKey(String songId, DanceChart.Difficulty difficulty) {
		return "dance_dash/" + songId + "/" + difficulty.key();
	}
}
