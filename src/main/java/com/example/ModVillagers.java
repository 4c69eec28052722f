/*
 * Registers a villager profession whose workstation point of interest is ModBlocks.PRIZE_COUNTER,
 * then attaches five levels of fixed trade offers to it. register() does this in order: first the
 * POI under ARCADE_OWNER_ID, then the profession whose predicates match only ARCADE_OWNER_POI,
 * then one TradeOfferHelper call per level using the profession that registration returned. Every
 * offer comes from trade(), which defers the item lookup until an offer is generated.
 * ModBlocks.PRIZE_COUNTER is read when register() runs, so it must already be set by then.
 */
package com.example;

import com.google.common.collect.ImmutableSet;

import net.fabricmc.fabric.api.object.builder.v1.trade.TradeOfferHelper;
import net.fabricmc.fabric.api.object.builder.v1.world.poi.PointOfInterestHelper;
import net.minecraft.class_1799;
import net.minecraft.class_1914;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_3852;
import net.minecraft.class_3853;
import net.minecraft.class_4158;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9306;

/**
 * Registers the Arcade Owner villager: a POI on the prize counter, a
 * profession, and five trade levels of arcade-themed offers.
 */
public final class ModVillagers {
	/**
	 * One id, namespace "minigamesarcade" and path "arcade_owner", names the POI, keys the
	 * profession and, through method_12832, supplies the profession's name string.
	 */
	public static final class_2960 ARCADE_OWNER_ID = class_2960.method_60655("minigamesarcade", "arcade_owner");
	/** the POI type and the profession share one id */
	public static final class_5321<class_4158> ARCADE_OWNER_POI = class_5321.method_29179(class_7924.field_41212, ARCADE_OWNER_ID);
	/**
	 * Pairs the shared id with class_7924.field_41234; register() registers the profession under
	 * this exact key, so the two always agree.
	 */
	public static final class_5321<class_3852> ARCADE_OWNER = class_5321.method_29179(class_7924.field_41234, ARCADE_OWNER_ID);

	private ModVillagers() {
	}

	/**
	 * The order matters: the profession's predicates test for ARCADE_OWNER_POI, and the trade
	 * levels attach to the class_3852 instance that registration returned.
	 */
	public static void register() {
		// the prize counter is the workstation: one ticket, search distance 1
		PointOfInterestHelper.register(ARCADE_OWNER_ID, 1, 1, new class_2248[] { ModBlocks.PRIZE_COUNTER });

		// Both predicates are the same test, accepting only a holder whose key is
		// ARCADE_OWNER_POI; the two empty sets and class_3417.field_20677 are passed to the
		// class_3852 constructor unchanged.
		class_3852 profession = class_2378.method_39197(class_7923.field_41195, ARCADE_OWNER,
			new class_3852(ARCADE_OWNER_ID.method_12832(),
				poi -> poi.method_40225(ARCADE_OWNER_POI),
				poi -> poi.method_40225(ARCADE_OWNER_POI),
				ImmutableSet.of(), ImmutableSet.of(), class_3417.field_20677));

		// level 1 — tokens, tickets and the stats book for emeralds, and paper
		// bought back for emeralds
		TradeOfferHelper.registerVillagerOffers(profession, 1, trades -> {
			// The arguments are cost id, cost count, result id, result count, max uses, villager
			// xp and price multiplier: here 1 emerald buys 4 tokens, up to 16 times, for 1 xp
			// each.
			trades.add(trade("minecraft:emerald", 1, "minigamesarcade:arcade_token", 4, 16, 1, 0.05F));
			// The direction is reversed: the villager takes 24 paper and pays 1 emerald.
			trades.add(trade("minecraft:paper", 24, "minecraft:emerald", 1, 16, 2, 0.05F));
			trades.add(trade("minecraft:emerald", 2, "minigamesarcade:prize_ticket", 10, 12, 2, 0.05F));
			trades.add(trade("minecraft:emerald", 1, "minigamesarcade:stats_book", 1, 4, 2, 0.05F));
		});
		// level 2 — the cheap plushes and redstone buying
		TradeOfferHelper.registerVillagerOffers(profession, 2, trades -> {
			trades.add(trade("minecraft:emerald", 8, "minigamesarcade:creeper_plush", 1, 8, 10, 0.05F));
			trades.add(trade("minecraft:emerald", 8, "minigamesarcade:slime_plush", 1, 8, 10, 0.05F));
			// Another buy-back: 12 redstone for 1 emerald, up to 16 uses.
			trades.add(trade("minecraft:redstone", 12, "minecraft:emerald", 1, 16, 10, 0.05F));
			trades.add(trade("minecraft:emerald", 8, "minigamesarcade:pig_plush", 1, 8, 10, 0.05F));
			trades.add(trade("minecraft:emerald", 8, "minigamesarcade:cow_plush", 1, 8, 10, 0.05F));
			trades.add(trade("minecraft:emerald", 8, "minigamesarcade:sheep_plush", 1, 8, 10, 0.05F));
			trades.add(trade("minecraft:emerald", 8, "minigamesarcade:chicken_plush", 1, 8, 10, 0.05F));
			trades.add(trade("minecraft:emerald", 8, "minigamesarcade:frog_plush", 1, 8, 10, 0.05F));
		});
		// level 3 — more plushes plus the mini jukebox
		TradeOfferHelper.registerVillagerOffers(profession, 3, trades -> {
			trades.add(trade("minecraft:emerald", 10, "minigamesarcade:capybara_plush", 1, 8, 15, 0.05F));
			trades.add(trade("minecraft:emerald", 10, "minigamesarcade:crab_plush", 1, 8, 15, 0.05F));
			// At 8 emeralds it is cheaper than the level-3 plushes, but it is capped at 4 uses
			// instead of 8.
			trades.add(trade("minecraft:emerald", 8, "minigamesarcade:mini_jukebox", 1, 4, 15, 0.05F));
			trades.add(trade("minecraft:emerald", 10, "minigamesarcade:fox_plush", 1, 8, 15, 0.05F));
			trades.add(trade("minecraft:emerald", 10, "minigamesarcade:cat_plush", 1, 8, 15, 0.05F));
			trades.add(trade("minecraft:emerald", 10, "minigamesarcade:panda_plush", 1, 8, 15, 0.05F));
			trades.add(trade("minecraft:emerald", 10, "minigamesarcade:bee_plush", 1, 8, 15, 0.05F));
			trades.add(trade("minecraft:emerald", 10, "minigamesarcade:axolotl_plush", 1, 8, 15, 0.05F));
			trades.add(trade("minecraft:emerald", 10, "minigamesarcade:yuzu_capybara_plush", 1, 8, 15, 0.05F));
			trades.add(trade("minecraft:emerald", 10, "minigamesarcade:raccoon_plush", 1, 8, 15, 0.05F));
		});
		// level 4 — the paid cabinet color skins plus pricier plushes
		TradeOfferHelper.registerVillagerOffers(profession, 4, trades -> {
			trades.add(trade("minecraft:emerald", 12, "minigamesarcade:cabinet_skin_neon", 1, 4, 20, 0.05F));
			trades.add(trade("minecraft:emerald", 12, "minigamesarcade:cabinet_skin_creeper", 1, 4, 20, 0.05F));
			trades.add(trade("minecraft:emerald", 16, "minigamesarcade:cabinet_skin_ruby", 1, 4, 20, 0.05F));
			trades.add(trade("minecraft:emerald", 14, "minigamesarcade:allay_plush", 1, 6, 20, 0.05F));
			trades.add(trade("minecraft:emerald", 14, "minigamesarcade:enderman_plush", 1, 6, 20, 0.05F));
			trades.add(trade("minecraft:emerald", 14, "minigamesarcade:ghast_plush", 1, 6, 20, 0.05F));
			trades.add(trade("minecraft:emerald", 14, "minigamesarcade:sniffer_plush", 1, 6, 20, 0.05F));
			trades.add(trade("minecraft:emerald", 14, "minigamesarcade:trash_plush", 1, 6, 20, 0.05F));
		});
		// level 5 — the arcade cabinet, the gold skin, and the rarest plushes
		TradeOfferHelper.registerVillagerOffers(profession, 5, trades -> {
			// The rarest stock runs out fastest: 3 cabinets at 16 emeralds, then 2 gold skins at
			// 28, each worth 30 xp against 25 for the two plushes below.
			trades.add(trade("minecraft:emerald", 16, "minigamesarcade:arcade_cabinet", 1, 3, 30, 0.05F));
			trades.add(trade("minecraft:emerald", 28, "minigamesarcade:cabinet_skin_gold", 1, 2, 30, 0.05F));
			trades.add(trade("minecraft:emerald", 20, "minigamesarcade:warden_plush", 1, 6, 25, 0.05F));
			trades.add(trade("minecraft:emerald", 20, "minigamesarcade:golden_capybara_plush", 1, 6, 25, 0.05F));
		});
	}

	/**
	 * Returns a factory rather than a finished offer, so each string is parsed by
	 * class_2960.method_60654 and looked up in class_7923.field_41178 only when an offer is
	 * generated; an unknown id is therefore not noticed at registration.
	 */
	private static class_3853.class_1652 trade(String cost, int costCount, String result, int resultCount,
			int maxUses, int villagerXp, float priceMultiplier) {
		// trader and random are ignored, so every offer from one trade() call is identical.
		return (trader, random) -> new class_1914(
			new class_9306(class_7923.field_41178.method_10223(class_2960.method_60654(cost)), costCount),
			new class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(result)), resultCount),
			maxUses, villagerXp, priceMultiplier);
	}
}
