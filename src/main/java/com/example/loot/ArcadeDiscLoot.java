/*
 * Listens for loot table changes and, for each built-in table listed in EMPTY_WEIGHT, appends one
 * extra pool. That pool holds an empty entry with the table's weight plus an entry for every disc
 * from ArcadeDiscs.items(). The table's existing pools stay as they are, and the new pool rolls
 * independently of them.
 */
package com.example.loot;

import com.example.arcade.ArcadeDiscs;

import java.util.Map;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.class_1792;
import net.minecraft.class_39;
import net.minecraft.class_44;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_55;
import net.minecraft.class_73;
import net.minecraft.class_77;

/** Adds a pool with the arcade music discs to selected built-in chest loot tables. */
public final class ArcadeDiscLoot {
        // weight of the empty entry per table; every disc has weight 1
        private static final Map<class_5321<class_52>, Integer> EMPTY_WEIGHT = Map.of(
                        class_39.field_356, 90,
                        class_39.field_472, 90,
                        class_39.field_484, 90,
                        class_39.field_38438, 60,
                        class_39.field_16748, 490,
                        class_39.field_16752, 490,
                        class_39.field_16753, 490,
                        class_39.field_16754, 490,
                        class_39.field_16749, 490);

        private ArcadeDiscLoot() {
        }

        public static void register() {
                LootTableEvents.MODIFY.register((key, builder, source, registries) -> {
                        // A table absent from EMPTY_WEIGHT gets a null weight and is left alone. A
                        // disc's chance per roll is 1 in (weight + disc count): with 10 discs, a
                        // 90-weight table gives each disc 1/100 and some disc 10/100, while a
                        // 490-weight table gives each disc 1/500.
                        Integer weight = EMPTY_WEIGHT.get(key);
                        // Tables whose source is not built in are skipped, so a data pack's
                        // replacement of one of these tables gets no pool. An empty disc list is
                        // skipped too, since it would add a pool that can only yield the empty
                        // entry.
                        if (weight == null || !source.isBuiltin() || ArcadeDiscs.items().isEmpty())
                                return;
                        class_55.class_56 pool = class_55.method_347()
                                        .method_352(class_44.method_32448(1.0F))
                                        .method_351(class_73.method_401().method_437(weight));
                        // Each disc is its own entry at weight 1, so adding discs raises the total
                        // disc share rather than splitting a fixed share among them.
                        for (class_1792 disc : ArcadeDiscs.items())
                                pool.method_351(class_77.method_411(disc).method_437(1));
                        builder.method_336(pool);
                });
        }
}
