package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.example.compat.StreamCodecCompat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleResourceReloadListener;
import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2522;
import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_4284;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_7654;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/**
 * Custom prizes on top of the built-in shelf, from two sources:
 *
 * <ol>
 *   <li><b>Datapack</b> — JSON files at {@code data/<ns>/arcade_prizes/*.json}, loaded on the
 *       normal resource reload. Item stacks go through the item-stack codec, so a prize can carry
 *       components. Within a file, a layer with {@code "replace": true} drops the prizes of the
 *       layers before it, and {@code "replace_builtin": true} hides the built-in shelf.</li>
 *   <li><b>Admin</b> — prizes added at runtime, persisted in {@link SaveData}.</li>
 * </ol>
 *
 * <p>Limited stock is tracked as sold counts per prize id.
 */
public final class CustomPrizes {
	/** Resource path under {@code data/<namespace>/}. */
	public static final String DIR = "arcade_prizes";

	/** Upper bound for a prize price. */
	public static final int MAX_PRICE = 1_000_000;
	/** Hard cap on datapack prizes so a mistake can't flood the shelf. */
	public static final int MAX_ENTRIES = 512;
	/** Category assigned when an entry doesn't name one. */
	public static final String DEFAULT_CATEGORY = "custom";

	/**
	 * One custom prize. {@code weight} orders custom prizes on the shelf (highest first);
	 * admin entries are added with weight 0. {@code stock} = remaining purchases allowed, or
	 * {@code -1} for unlimited; {@code admin} marks entries from the admin layer.
	 */
	public record Entry(String id, class_1799 stack, int price, String category, int weight, int stock, boolean admin) {

		/**
		 * Field order here is the wire order, and both ends must use this codec. Unlike
		 * SAVE_CODEC, it carries the admin flag.
		 */
		public static final class_9139<class_9129, Entry> STREAM_CODEC = StreamCodecCompat.composite(
				class_9135.method_56364(128), Entry::id,
				class_1799.field_48349, Entry::stack,
				class_9135.field_48550, Entry::price,
				class_9135.method_56364(32), Entry::category,
				class_9135.field_48550, Entry::weight,
				class_9135.field_48550, Entry::stock,
				class_9135.field_48547, Entry::admin,
				Entry::new
		);

		/** Copy with a different remaining stock. */
		Entry withStock(int left) {
			return new Entry(id, stack, price, category, weight, left, admin);
		}

		// Persisted admin entries: the admin flag is implied.
		static final Codec<Entry> SAVE_CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.STRING.fieldOf("id").forGetter(Entry::id),
				class_1799.field_24671.fieldOf("stack").forGetter(Entry::stack),
				Codec.INT.fieldOf("price").forGetter(Entry::price),
				Codec.STRING.optionalFieldOf("category", DEFAULT_CATEGORY).forGetter(Entry::category),
				Codec.INT.optionalFieldOf("weight", 0).forGetter(Entry::weight),
				Codec.INT.optionalFieldOf("stock", -1).forGetter(Entry::stock)
		).apply(instance, (id, stack, price, category, weight, stock) ->
				new Entry(id, stack, price, category, weight, stock, true)));
	}

	private CustomPrizes() {
	}

	// ================= Datapack layer =================

	private static List<Entry> datapack = List.of();
	private static boolean replaceBuiltin;
	private static @Nullable List<ArcadeEconomy.Prize> serverShelf;

	// Client-side copy of the last server sync.
	private static List<Entry> clientEntries = List.of();
	private static boolean clientReplace;
	private static boolean clientAdmin;
	private static @Nullable List<ArcadeEconomy.Prize> clientShelf;

	public static void register() {
		ResourceManagerHelper.get(class_3264.field_14190)
				.registerReloadListener(class_2960.method_60655("minigamesarcade", DIR),
						Loader::new);
	}

	/** Everything sellable right now: datapack prizes first, then admin's, with remaining stock. */
	public static List<ArcadeEconomy.Prize> serverShelf(MinecraftServer server) {
		// Cached until invalidateServer. Every change to datapack entries, admin entries or sold
		// counts must call it, or the shelf shows stale stock.
		if (serverShelf == null) {
			List<Entry> all = new ArrayList<>(datapack);
			SaveData data = SaveData.get(server);
			all.addAll(data.entries);
			// Stock is stored as "sold" counts, not a mutable number: subtract what's been bought.
			List<Entry> withStock = new ArrayList<>(all.size());
			for (Entry e : all) {
				// Unlimited (-1) passes through. Otherwise remaining is stock minus sold, floored
				// at 0; for example, stock 5 with 7 sold shows 0.
				withStock.add(e.stock() < 0 ? e : e.withStock(Math.max(0, e.stock() - data.sold(e.id()))));
			}
			serverShelf = build(replaceBuiltin, withStock);
		}
		return serverShelf;
	}

	/** What to sync to clients: datapack and admin entries with their remaining stock. */
	public static List<Entry> syncEntries(MinecraftServer server) {
		// Not cached and not passed through build; the client builds its own shelf from these
		// through applySync and clientShelf.
		List<Entry> out = new ArrayList<>();
		SaveData data = SaveData.get(server);
		for (Entry e : datapack) {
			out.add(e.stock() < 0 ? e : e.withStock(Math.max(0, e.stock() - data.sold(e.id()))));
		}
		for (Entry e : data.entries) {
			out.add(e.stock() < 0 ? e : e.withStock(Math.max(0, e.stock() - data.sold(e.id()))));
		}
		return out;
	}

	/** True when a loaded pack asked to hide the built-in shelf. */
	public static boolean replacesBuiltin() {
		return replaceBuiltin;
	}

	/** Looks a prize up by id on the server shelf. */
	public static ArcadeEconomy.@Nullable Prize find(MinecraftServer server, String id) {
		// Also returns built-in prizes unless a pack hid them, and the search is linear in shelf
		// size.
		for (ArcadeEconomy.Prize p : serverShelf(server)) {
			if (p.id().equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The shelf as the client sees it, built from the last server sync. Client-side call. */
	public static List<ArcadeEconomy.Prize> clientShelf() {
		if (clientShelf == null) {
			clientShelf = build(clientReplace, clientEntries);
		}
		return clientShelf;
	}

	/** Raw entries from the last server sync. */
	public static List<Entry> clientEntries() {
		return clientEntries;
	}

	/** True when the server marked this client as admin in the last sync. */
	public static boolean clientAdmin() {
		return clientAdmin;
	}

	/** Apply a server sync (client side). */
	public static void applySync(boolean replace, boolean admin, List<Entry> entries) {
		clientReplace = replace;
		clientAdmin = admin;
		// Kept as an unmodifiable copy so later changes to the caller's list don't reach the
		// client. Clearing clientShelf makes the next read rebuild it.
		clientEntries = List.copyOf(entries);
		clientShelf = null;
	}

	/** Forget server state (client disconnect). */
	public static void resetClient() {
		applySync(false, false, List.of());
	}

	private static List<ArcadeEconomy.Prize> build(boolean hideBuiltin, List<Entry> entries) {
		// Built-in prizes come first in their own order, and only custom entries are ordered by
		// weight.
		List<ArcadeEconomy.Prize> list = new ArrayList<>(hideBuiltin ? List.of() : ArcadeEconomy.prizes());
		List<Entry> sorted = new ArrayList<>(entries);
		// List.sort is stable, so equal weights keep input order; on the server that puts datapack
		// entries before admin ones.
		sorted.sort(Comparator.comparingInt(e -> -e.weight()));
		for (Entry e : sorted) {
			// The stack is captured once here, and each supplier call hands out its own
			// method_7972 result so callers never share one instance.
			final class_1799 stack = e.stack().method_7972();
			list.add(new ArcadeEconomy.Prize(e.id(), e.price(), () -> List.of(stack.method_7972()),
					e.category(), e.stock(), true));
		}
		return List.copyOf(list);
	}

	private static final class Loader implements SimpleResourceReloadListener<Map<class_2960, List<JsonObject>>> {
		/** Lists the JSON files under {@code arcade_prizes/} and maps their paths back to ids. */
		private static final class_7654 FILES = class_7654.method_45114(DIR);

		private final class_7225.class_7874 registries;

		Loader(class_7225.class_7874 registries) {
			this.registries = registries;
		}

		@Override
		public class_2960 getFabricId() {
			return class_2960.method_60655("minigamesarcade", DIR);
		}

		/**
		 * Runs prepare on the given executor, which only reads raw JSON and needs no registries.
		 */
		@Override
		public CompletableFuture<Map<class_2960, List<JsonObject>>> load(class_3300 manager,
				class_3695 profiler, Executor executor) {
			// Only read the raw JSON layers here; decoding happens in apply.
			return CompletableFuture.supplyAsync(() -> prepare(manager), executor);
		}

		@Override
		public CompletableFuture<Void> apply(Map<class_2960, List<JsonObject>> files, class_3300 manager,
				class_3695 profiler, Executor executor) {
			// Item-stack decoding needs the registries.
			return CompletableFuture.runAsync(() -> applyNow(files), executor);
		}

		private Map<class_2960, List<JsonObject>> prepare(class_3300 manager) {
			// Each file keeps its own ordered layer list: layers stack within a file, never across.
			Map<class_2960, List<JsonObject>> out = new LinkedHashMap<>();
			// One resource per pack that supplies the same file path, and each becomes a layer in
			// the order method_45116 returns them.
			Map<class_2960, List<class_3298>> stacks = FILES.method_45116(manager);
			// Sort files so replace semantics and the entry cap are deterministic.
			List<class_2960> ids = new ArrayList<>(stacks.keySet());
			ids.sort(Comparator.comparing(class_2960::toString));
			for (class_2960 file : ids) {
				List<JsonObject> layers = new ArrayList<>();
				for (class_3298 resource : stacks.get(file)) {
					try (Reader reader = resource.method_43039()) {
						JsonElement json = JsonParser.parseReader(reader);
						// Valid JSON that isn't an object is dropped without a warning.
						if (json.isJsonObject()) {
							layers.add(json.getAsJsonObject());
						}
					} catch (Exception e) {
						// A broken file costs only its own prizes.
						MiniGamesArcade.LOGGER.warn("Arcade prizes: couldn't read {} from {}: {}",
								file, resource.method_14480(), e.toString());
					}
				}
				// Keyed by the id FILES maps the path back to, and prize ids are built from this
				// key.
				out.put(FILES.method_45115(file), layers);
			}
			return out;
		}

		private void applyNow(Map<class_2960, List<JsonObject>> files) {
			Loaded loaded = parse(files, registries);
			datapack = loaded.entries();
			replaceBuiltin = loaded.replaceBuiltin();
			invalidateServer();

			// An empty reload still clears datapack prizes and the hide flag; it just logs
			// nothing.
			if (!files.isEmpty()) {
				MiniGamesArcade.LOGGER.info("Arcade prizes: {} datapack prize(s) from {} file(s){}",
						datapack.size(), files.size(), replaceBuiltin ? " (built-in shelf hidden)" : "");
			}
		}
	}

	private record Loaded(boolean replaceBuiltin, List<Entry> entries) {
	}

	private static Loaded parse(Map<class_2960, List<JsonObject>> files, class_7225.class_7874 registries) {
		// Registry-aware ops so item components can resolve registry entries.
		final class_6903<JsonElement> jsonOps = registries.method_57093(JsonOps.INSTANCE);
		boolean hide = false;
		List<Entry> all = new ArrayList<>();
		for (var file : files.entrySet()) {
			// Layers apply in order; each may `replace` (clear what came before in this file)
			// and/or `replace_builtin` (hide the base shelf) and add its own prizes.
			List<Entry> fileEntries = new ArrayList<>();
			// index runs across all layers of a file and also counts skipped or later-cleared
			// prizes, so an id stays tied to its position. For example, layer one adds #0 and #1,
			// a replacing layer two adds #2, and only #2 is kept.
			int index = 0;
			for (var layer : file.getValue()) {
				if (bool(layer, "replace")) {
					fileEntries.clear();
				}
				if (bool(layer, "replace_builtin")) {
					// Once any layer of any file sets this, the built-in shelf stays hidden for
					// the whole load.
					hide = true;
				}
				// A layer is one prize object, or `{"prizes":[...]}` for several.
				List<JsonObject> prizes = new ArrayList<>();
				// A layer with a prizes array ignores its own item key, and a layer with neither
				// adds nothing.
				if (layer.has("prizes") && layer.get("prizes").isJsonArray()) {
					for (JsonElement el : layer.getAsJsonArray("prizes")) {
						if (el.isJsonObject()) {
							prizes.add(el.getAsJsonObject());
						}
					}
				} else if (layer.has("item")) {
					prizes.add(layer);
				}
				for (JsonObject p : prizes) {
					// Ids are file-scoped (`dp:<file>#<index>`) so two files never collide.
					String where = file.getKey() + "#" + index;
					String id = "dp:" + file.getKey() + "#" + index;
					index++;
					try {
						// Build the item-stack JSON: id, count and optional components.
						JsonObject stackJson = new JsonObject();
						stackJson.addProperty("id", p.get("item").getAsString());
						stackJson.addProperty("count", p.has("count") ? p.get("count").getAsInt() : 1);
						// When both keys are present, components wins over nbt.
						JsonElement comps = p.has("components") ? p.get("components") : p.get("nbt"); // legacy key too
						if (comps != null) {
							// An SNBT string is parsed and converted to JSON, and any other JSON
							// value is passed on unchanged. A parse error throws and is caught
							// below, skipping only this prize.
							if (comps.isJsonPrimitive()) { // an SNBT string: convert it
								class_2487 tag = class_2522.method_10718(comps.getAsString());
								comps = new Dynamic<>(class_2509.field_11560, tag).convert(JsonOps.INSTANCE).getValue();
							}
							stackJson.add("components", comps);
						}

						DataResult<class_1799> result = class_1799.field_24671.parse(jsonOps, stackJson);
						Optional<class_1799> stack = result.result();
						// A decode failure and an empty stack are both skipped. Their index is
						// already used, so later ids don't shift.
						if (stack.isEmpty() || stack.get().method_7960()) {
							MiniGamesArcade.LOGGER.warn("Arcade prizes: skipped {} ({})", where,
									result.error().map(Object::toString).orElse("empty item"));
							continue;
						}

						// Price defaults to 100 and is clamped, so -5 becomes 0 and 2,000,000
						// becomes 1,000,000.
						int price = clampPrice(p.has("price") ? p.get("price").getAsInt() : 100);
						String category = cleanCategory(p.has("category") ? p.get("category").getAsString() : DEFAULT_CATEGORY);
						int weight = p.has("weight") ? p.get("weight").getAsInt() : 0;
						// Any stock below -1 means unlimited; for example, -7 becomes -1. Weight
						// has no bounds.
						int stock = p.has("stock") ? Math.max(-1, p.get("stock").getAsInt()) : -1;
						fileEntries.add(new Entry(id, stack.get(), price, category, weight, stock, false));
					} catch (Exception e) {
						MiniGamesArcade.LOGGER.warn("Arcade prizes: skipped {}: {}", where, e.toString());
					}
				}
			}
			all.addAll(fileEntries);
			// Checked after each whole file. Once the total reaches 512, the list is cut to the
			// first 512 and all later files are skipped.
			if (all.size() >= MAX_ENTRIES) {
				MiniGamesArcade.LOGGER.warn("Arcade prizes: more than {} datapack prizes, the rest are ignored", MAX_ENTRIES);
				all = new ArrayList<>(all.subList(0, MAX_ENTRIES));
				break;
			}
		}
		return new Loaded(hide, List.copyOf(all));
	}

	private static boolean bool(JsonObject o, String key) {
		// A missing key or a non-primitive value reads as false.
		return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
	}

	/** Drops the cached server shelf after any admin/datapack mutation. */
	public static void invalidateServer() {
		serverShelf = null;
	}

	// ================= Admin layer =================

	/** Adds a copy of the stack as an admin prize and saves it. */
	public static Entry addAdmin(MinecraftServer server, class_1799 stack, int price, String category, int stock) {
		SaveData data = SaveData.get(server);
		// Post-increment makes the first id op:0. nextId is saved and never lowered, so a removed
		// id is not handed out again.
		String id = "op:" + data.nextId++;
		// Admin prizes always get weight 0, and any stock below -1 becomes unlimited.
		Entry e = new Entry(id, stack.method_7972(), clampPrice(price), cleanCategory(category), 0, Math.max(-1, stock), true);
		data.entries.add(e);
		data.method_80();
		invalidateServer();
		return e;
	}

	/** Removes an admin prize by id; returns false when no such prize exists. */
	public static boolean removeAdmin(MinecraftServer server, String id) {
		SaveData data = SaveData.get(server);
		boolean removed = data.entries.removeIf(e -> e.id().equals(id));
		if (removed) {
			// Also drops the sold count, so no count lingers for an id that no longer exists.
			data.soldCounts.remove(id);
			data.method_80();
			invalidateServer();
		}
		return removed;
	}

	/** Clears the sold count of a prize; returns false when nothing had been sold. */
	public static boolean restock(MinecraftServer server, String id) {
		SaveData data = SaveData.get(server);
		// Removing the count restores the full configured stock. When no count was recorded,
		// nothing is saved or invalidated.
		boolean changed = data.soldCounts.remove(id) != null;
		if (changed) {
			data.method_80();
			invalidateServer();
		}
		return changed;
	}

	public static int adminCount(MinecraftServer server) {
		return SaveData.get(server).entries.size();
	}

	/** A custom prize was bought: one more unit gone. */
	public static void sold(MinecraftServer server, String id) {
		SaveData data = SaveData.get(server);
		data.soldCounts.merge(id, 1, Integer::sum); // works for datapack ids too
		data.method_80();
		invalidateServer();
	}

	public static int clampPrice(int price) {
		return Math.max(0, Math.min(MAX_PRICE, price));
	}

	public static String cleanCategory(String category) {
		// Null becomes empty; otherwise the text is trimmed, lower-cased, stripped to a-z, 0-9,
		// underscore, space and hyphen, and cut to 24 chars. An empty result falls back to custom;
		// for example, "Rare Gems!" gives "rare gems".
		String c = category == null ? "" : category.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_ -]", "");
		if (c.length() > 24) {
			c = c.substring(0, 24);
		}
		return c.isEmpty() ? DEFAULT_CATEGORY : c;
	}

	/** Admin-added prizes and sold counts, stored with the overworld's data. */
	public static final class SaveData extends CompatSavedData {
		/**
		 * The decoded entries go into a new ArrayList because addAdmin and removeAdmin change the
		 * list in place. The sold map is copied into a HashMap by the constructor.
		 */
		static final Codec<SaveData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Entry.SAVE_CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(d -> d.entries),
				Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("sold", Map.of()).forGetter(d -> d.soldCounts),
				Codec.INT.optionalFieldOf("next_id", 0).forGetter(d -> d.nextId)
		).apply(instance, (entries, sold, nextId) -> new SaveData(new ArrayList<>(entries), sold, nextId)));

		static final SavedDataType<SaveData> TYPE = new SavedDataType<>(
				class_2960.method_60655("minigamesarcade", "arcade_custom_prizes"),
				SaveData::new,
				CODEC,
				class_4284.field_45083
		);

		final List<Entry> entries = new ArrayList<>();
		/** Bought so far per prize id — stock = entry.stock() - sold(id). */
		final Map<String, Integer> soldCounts = new HashMap<>();
		int nextId;

		public SaveData() {
		}

		SaveData(List<Entry> entries, Map<String, Integer> sold, int nextId) {
			this.entries.addAll(entries);
			this.soldCounts.putAll(sold);
			this.nextId = nextId;
		}

		static SaveData get(MinecraftServer server) {
			// Always reads the data of server.method_30002(), whichever caller asks.
			return CompatSavedData.get(server.method_30002().method_17983(), TYPE);
		}

		int sold(String id) {
			// An id that was never sold counts as 0.
			return soldCounts.getOrDefault(id, 0);
		}
	}
}
