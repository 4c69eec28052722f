package com.example.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2591;
import net.minecraft.class_2680;

import org.jetbrains.annotations.Nullable;

/**
 * Static render state for a block entity, extracted from the live block entity.
 * Subclassable; {@link BlockEntityRenderer#extractRenderState} fills it in the
 * default implementation.
 */
@Environment(EnvType.CLIENT)
public class BlockEntityRenderState {
    public class_2338 blockPos = class_2338.field_10980;
    public class_2680 blockState = class_2246.field_10124.method_9564();
    @Nullable
    public class_2591<?> blockEntityType;
    /**
     * Defaults hold until extraction overwrites them. Only the vanilla render hook sets
     * lightCoords, so states filled any other way stay at FULL_BRIGHT.
     */
    public int lightCoords = LightCoordsUtil.FULL_BRIGHT;
}
