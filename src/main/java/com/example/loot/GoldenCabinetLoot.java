/*
 * Appends one pool to each built-in table in VILLAGE or ANCIENT, choosing between an empty entry
 * and a single Golden Cabinet entry of weight 1, and leaves the table's other pools intact.
 * Several keys also appear in ArcadeDiscLoot's EMPTY_WEIGHT, so if both listeners are registered
 * those tables gain two independent extra pools.
 */
package com.example.loot;

import com.example.ModBlocks;

import java.util.Set;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.class_39;
import net.minecraft.class_44;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_55;
import net.minecraft.class_73;
import net.minecraft.class_77;

/** Adds the Golden Cabinet to loot containers without removing vanilla loot. */
public final class GoldenCabinetLoot {
        /**
         * Set.of rejects duplicate elements, so listing the same key twice here fails when the
         * class is initialised.
         */
        private static final Set<class_5321<class_52>> VILLAGE = Set.of(
                        class_39.field_434, class_39.field_17107,
                        class_39.field_17009, class_39.field_17109,
                        class_39.field_16751, class_39.field_16748,
                        class_39.field_16752, class_39.field_16753,
                        class_39.field_16754, class_39.field_16749);
        private static final Set<class_5321<class_52>> ANCIENT = Set.of(
                        class_39.field_38438, class_39.field_38439);

        private GoldenCabinetLoot() {
        }

        public static void register() {
                LootTableEvents.MODIFY.register((key, builder, source, registries) -> {
                        if (!source.isBuiltin())
                                return;
                        // The empty weight sets the odds per roll of the added pool: 199 against 1
                        // gives a cabinet 1 time in 200, and 59 against 1 gives 1 in 60. VILLAGE
                        // is checked first, and a key in neither set returns before any pool is
                        // built.
                        int weight;
                        if (VILLAGE.contains(key))
                                weight = 199;
                        else if (ANCIENT.contains(key))
                                weight = 59;
                        else
                                return;
                        builder.method_336(class_55.method_347()
                                        .method_352(class_44.method_32448(1.0F))
                                        .method_351(class_73.method_401().method_437(weight))
                                        .method_351(class_77.method_411(ModBlocks.GOLDEN_CABINET).method_437(1)));
                });
        }
}
