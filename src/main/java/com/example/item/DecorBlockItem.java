package com.example.item;

import com.example.arcade.ArcadeProgress;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_3222;

/**
 * A plain block item for decor that reports each successful placement back to
 * {@link ArcadeProgress} under its family id.
 */
public class DecorBlockItem extends class_1747 {
    private final String family;

    public DecorBlockItem(class_2248 block, class_1792.class_1793 properties, String family) {
        super(block, properties);
        this.family = family;
    }

    /**
     * Placement runs as normal and its result is returned unchanged.
     */
    @Override
    public class_1269 method_7712(class_1750 context) {
        class_1269 result = super.method_7712(context);
        // Reports only successful placements by a server player, so client calls and non-player
        // placements are never counted.
        if (result.method_23665() && context.method_8036() instanceof class_3222 sp) {
            ArcadeProgress.onDecorPlaced(sp, family);
        }
        return result;
    }
}
