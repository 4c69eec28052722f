/*
 * Rewrites arcade cabinet blocks as structure templates are placed; every other block passes
 * through unchanged. Each cabinet gets a random generator seeded from its target and template
 * positions, so regenerating gives the same result. About half of gold cabinets become air, and
 * every other cabinet gets a uniformly chosen skin. One stateless instance serves all placements,
 * and its type is exposed through a unit codec.
 */
package com.example.world;

import com.example.ModBlocks;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.CabinetSkin;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3491;
import net.minecraft.class_3492;
import net.minecraft.class_3499;
import net.minecraft.class_3532;
import net.minecraft.class_3828;
import net.minecraft.class_4538;
import net.minecraft.class_5819;

import org.jetbrains.annotations.Nullable;

/**
 * Gives the arcade cabinets of placed structures a random skin. Runs per placement
 * (deterministic per cabinet position, so neighbours don't always match).
 */
public final class ArcadeCabinetProcessor extends class_3491 {

    /**
     * The class has no instance fields, so this one instance is shared by every structure that
     * uses the processor.
     */
    public static final ArcadeCabinetProcessor INSTANCE = new ArcadeCabinetProcessor();

    /**
     * Encodes no fields, and decoding always yields INSTANCE.
     */
    public static final MapCodec<ArcadeCabinetProcessor> CODEC = MapCodec.unit(() -> INSTANCE);
    public static final class_3828<ArcadeCabinetProcessor> TYPE = () -> CODEC;

    private ArcadeCabinetProcessor() {}

    @Override
    protected class_3828<?> method_16772() {
        return TYPE;
    }

    @Override
    public class_3499.@Nullable class_3501 method_15110(class_4538 level, class_2338 targetPosition, class_2338 referencePos,
                                                       class_3499.class_3501 original, class_3499.class_3501 info, class_3492 settings) {
        class_2338 templateRelativePos = original.comp_1341();
        if (info == null) return null;

        class_2680 state = info.comp_1342();
        if (!state.method_27852(ModBlocks.ARCADE_CABINET)) {
            return info;
        }

        // Deterministic per cabinet position, so it doesn't change on re-generation.
        long seed = class_3532.method_15371(targetPosition.method_10263(), 0, targetPosition.method_10260())
                ^ (templateRelativePos.method_10263() * 341873128712L) + (templateRelativePos.method_10260() * 132897987541L);
        // Because + binds tighter than ^, the position hash is XORed with the sum of both scaled
        // template coordinates, and equal inputs always give the same draws.
        class_5819 random = class_5819.method_43049(seed);
        // Gold cabinets are optional: about half of them are replaced by air.
        // Every remaining cabinet gets a random skin.
        boolean gold = state.method_11654(ArcadeCabinetBlock.SKIN) == CabinetSkin.GOLD;
        // This draw happens for every cabinet, gold or not, so the skin pick below is always the
        // second value drawn from the seed.
        boolean keepGold = random.method_43057() < 0.5f;
        if (gold && !keepGold) {
            // The air block is written with no block entity data.
            return new class_3499.class_3501(info.comp_1341(), class_2246.field_10124.method_9564(), null);
        }
        CabinetSkin[] skins = CabinetSkin.values();
        // Picks from all skins, GOLD included, so a kept gold cabinet may change skin and any
        // other cabinet may turn gold.
        CabinetSkin skin = skins[random.method_43048(skins.length)];

        // Keeps info's block entity data, so only the skin property changes.
        return new class_3499.class_3501(
                info.comp_1341(),
                state.method_11657(ArcadeCabinetBlock.SKIN, skin),
                info.comp_1343()
        );
    }
}
