/*
 * Reuses ArcadeCabinetBlock for play and changes only item use and display. Any dye or
 * CabinetSkinItem is refused with a message, other items fall back to
 * Interact.TRY_WITH_EMPTY_HAND, and a random display hook adds particles around the cabinet.
 */
package com.example.block;

import com.example.compat.Interact;
import com.example.item.CabinetSkinItem;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1767;
import net.minecraft.class_1769;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2398;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2756;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5819;
import net.minecraft.class_9062;

/**
 * Golden arcade cabinet: plays like the other arcade cabinets, but refuses
 * dyes and cabinet skins.
 */
public class GoldenCabinetBlock extends ArcadeCabinetBlock {
    public static final MapCodec<GoldenCabinetBlock> CODEC = method_54094(GoldenCabinetBlock::new);

    public GoldenCabinetBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hitResult) {
        // Paint test: the item is a CabinetSkinItem, or it matches the item that
        // class_1769.method_7803 gives for some class_1767 value; the |= keeps a true result for
        // the rest of the loop.
        boolean paint = stack.method_7909() instanceof CabinetSkinItem;
        for (class_1767 color : class_1767.values()) {
            paint |= stack.method_31574(class_1769.method_7803(color));
        }
        if (!paint) {
            return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        }
        // The message is sent only where method_8608() is false, while both sides return
        // field_5812, so paint items end here either way.
        if (!level.method_8608()) {
            player.method_7353(class_2561.method_43471("minigamesarcade.golden.no_paint"), true);
        }
        return Interact.item(class_1269.field_5812);
    }

    /** Occasional particles around the cabinet. */
    @Override
    public void method_9496(class_2680 state, class_1937 level, class_2338 pos, class_5819 random) {
        // method_43048(3) returns 0 about one call in three; the other calls exit with no
        // particle.
        if (random.method_43048(3) != 0) {
            return;
        }
        // y adds 0.1 when HALF is field_12607; x and z spread from -0.05 to 1.05 around the cell,
        // so at x = 10 a particle lands between 9.95 and 11.05.
        double y = pos.method_10264() + (state.method_11654(HALF) == class_2756.field_12607 ? 0.1 : 0.0) + random.method_43058();
        double x = pos.method_10263() - 0.05 + random.method_43058() * 1.1;
        double z = pos.method_10260() - 0.05 + random.method_43058() * 1.1;
        // One spawn in four picks field_11207 and the rest pick field_29642; each starts with a
        // small upward speed of 0.01.
        level.method_8406(random.method_43048(4) == 0 ? class_2398.field_11207 : class_2398.field_29642, x, y, z, 0, 0.01, 0);
    }
}
