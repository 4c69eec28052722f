/*
 * Two-high arcade cabinet built on TallMachineBlock, which is given a lower and an upper shape. An
 * empty-handed use calls open with the lower position, and open hands the player and that position
 * to the networking layer. Using a skin item or a dye instead writes SKIN to the lower half and to
 * the block above it, because every half carries its own copy of the property. Only the lower half
 * gets a block entity.
 */
package com.example.block;

import com.example.arcade.ArcadeProgress;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.compat.Interact;
import com.example.item.CabinetSkinItem;
import com.example.network.ArcadeNetworking;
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
import net.minecraft.class_2343;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2754;
import net.minecraft.class_2756;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_9062;

import org.jetbrains.annotations.Nullable;

/** Two-block arcade cabinet running the screen games. A cabinet skin or a dye repaints both halves;
 *  the lower half holds the {@link ArcadeCabinetBlockEntity}. */
public class ArcadeCabinetBlock extends TallMachineBlock implements class_2343 {

    public static final MapCodec<ArcadeCabinetBlock> CODEC = method_54094(ArcadeCabinetBlock::new);
    /**
     * Each value is stored by the name CabinetSkin returns, so renaming a skin changes how saved
     * states read.
     */
    public static final class_2754<CabinetSkin> SKIN = class_2754.method_11850("skin", CabinetSkin.class);

    public ArcadeCabinetBlock(class_4970.class_2251 settings) {
        // The body plus raised control deck and the full-height screen box go to TallMachineBlock,
        // which decides which half uses which shape.
        super(settings,
                class_259.method_1084(method_9541(1, 0, 2, 15, 12, 16),    // body
                        method_9541(1, 12, 4, 15, 16, 16)),                 // control deck
                method_9541(1, 0, 5, 15, 16, 16));                          // screen and marquee
        // CLASSIC is set on top of whatever default state the parent constructor already
        // registered.
        method_9590(method_9564().method_11657(SKIN, CabinetSkin.CLASSIC));
    }

    @Override
    protected MapCodec<? extends class_2248> method_53969() {
        return CODEC;
    }

    @Override
    protected void open(class_3222 player, class_2338 lowerPos) {
        // The player and position are passed on unchanged, so whatever the cabinet shows is keyed
        // to the lower half.
        ArcadeNetworking.openCabinet(player, lowerPos);
    }

    /** A cabinet skin or a dye repaints the cabinet; anything else plays it. */
    @Override
    protected class_9062 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_1268 hand, class_3965 hitResult) {
        // A skin item names its own skin. Any other stack is tried as a dye, and the result is
        // null when it is neither.
        CabinetSkin skin = stack.method_7909() instanceof CabinetSkinItem item ? item.skin() : dyeSkin(stack);
        // A skin equal to the current one is treated like a non-paint item, so clicking with a
        // matching dye plays the cabinet and does not use up the dye.
        if (skin == null || state.method_11654(SKIN) == skin) {
            return Interact.item(Interact.TRY_WITH_EMPTY_HAND);
        }
        // The repaint is applied only on the server for a server player, but success is returned
        // on both sides.
        if (!level.method_8608() && player instanceof class_3222 sp) {
            class_2338 lower = lowerPos(state, pos);
            // Each half is checked before it is written, so a half that is missing or replaced is
            // left alone instead of being overwritten with a cabinet state.
            for (class_2338 half : new class_2338[] {lower, lower.method_10084()}) {
                class_2680 s = level.method_8320(half);
                if (s.method_27852(this)) {
                    level.method_8652(half, s.method_11657(SKIN, skin), 3);
                }
            }
            // One item is taken only when the player does not have infinite materials.
            if (!player.method_56992()) {
                stack.method_7934(1);
            }
            ArcadeProgress.onRepaint(sp);
        }
        return Interact.item(class_1269.field_5812);
    }

    /** The skin a dye paints: red ruby, greens creeper, bright colours neon, the rest classic; null when not a dye. */
    @Nullable
    private static CabinetSkin dyeSkin(class_1799 stack) {
        // Every dye colour is tried in turn, comparing the stack against that colour's dye item.
        for (class_1767 color : class_1767.values()) {
            if (stack.method_31574(class_1769.method_7803(color))) {
                // The colour's name picks the skin: for example "cyan" gives NEON, and "orange",
                // which is not listed, falls to CLASSIC.
                return switch (color.method_15434()) {
                    case "red" -> CabinetSkin.RUBY;
                    case "lime", "green" -> CabinetSkin.CREEPER;
                    case "pink", "magenta", "purple", "cyan", "light_blue", "blue" -> CabinetSkin.NEON;
                    default -> CabinetSkin.CLASSIC;
                };
            }
        }
        return null;
    }

    @Override
    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        // Only the lower half gets an entity, the same half that open and the repaint start from.
        return state.method_11654(HALF) == class_2756.field_12607 ? new ArcadeCabinetBlockEntity(pos, state) : null;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // The parent's properties, HALF among them, are added before SKIN; leaving out this call
        // would drop them from the state.
        super.method_9515(builder);
        builder.method_11667(SKIN);
    }
}
