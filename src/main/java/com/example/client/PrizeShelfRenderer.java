/*
 * Draws up to four stocked items on a prize shelf block, placed at fixed shelf spots and turned to
 * match the block's facing. extractRenderState copies the facing, the light and each slot's item
 * model into a reusable State. submit then only reads that State: it rotates the whole block
 * around its centre by the facing, then places, flips and scales each non-empty slot's item.
 */
package com.example.client;

import com.example.block.decor.PrizeShelfBlock;
import com.example.block.entity.PrizeShelfBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.LightCoordsUtil;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.SubmitNodeCollector;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class PrizeShelfRenderer implements BlockEntityRenderer<PrizeShelfBlockEntity, PrizeShelfRenderer.State> {
    /** Shelf centres in block pixels (x right, y up), north face. */
    private static final float[][] SPOTS = {{4.5F, 1.0F}, {11.5F, 1.0F}, {4.5F, 9.0F}, {11.5F, 9.0F}};
    private static final float DEPTH = 10.5F;
    /** Scale of an item on the shelf. */
    private static final float SCALE = 0.42F;

    private final ItemModelResolver itemModelResolver;

    public PrizeShelfRenderer(class_5614.class_5615 context) {
        this.itemModelResolver = ItemModelResolver.INSTANCE;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(PrizeShelfBlockEntity entity, State state, float partialTick, class_243 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTick, cameraPos, breakProgress);
        // Falls back to field_11043 when the block state lacks the facing property.
        state.facing = entity.method_11010().method_28498(PrizeShelfBlock.field_11177)
                ? entity.method_11010().method_11654(PrizeShelfBlock.field_11177) : class_2350.field_11043;
        if (entity.method_10997() != null) {
            // Samples light from the neighbouring block the shelf faces. Without a level, the
            // previous or default light value is kept.
            state.light = LightCoordsUtil.getLightCoords(entity.method_10997(), entity.method_11016().method_10093(state.facing));
        }
        for (int i = 0; i < state.items.length; i++) {
            // Cleared on every extraction, so a slot emptied since the last frame does not keep
            // drawing its old item.
            state.items[i].clear();
            if (!entity.get(i).method_7960()) {
                // Seed varies per block position and slot.
                this.itemModelResolver.updateForTopItem(state.items[i], entity.get(i), class_811.field_4319,
                        entity.method_10997(), null, (int) entity.method_11016().method_10063() + i);
            }
        }
    }

    @Override
    public void submit(State state, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Maps each facing to a yaw around the block centre. Anything not listed uses 0°, matching
        // the north-face layout of SPOTS.
        float yaw = switch (state.facing) {
            case field_11035 -> 180.0F;
            case field_11034 -> 270.0F;
            case field_11039 -> 90.0F;
            default -> 0.0F;
        };
        poseStack.method_22903();
        poseStack.method_46416(0.5F, 0.0F, 0.5F);
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(yaw));
        poseStack.method_46416(-0.5F, 0.0F, -0.5F);
        for (int i = 0; i < state.items.length; i++) {
            if (state.items[i].isEmpty()) continue;
            float[] spot = SPOTS[i];
            poseStack.method_22903();
            // Move to the shelf spot, 10.5 px into the block.
            poseStack.method_46416(spot[0] / 16.0F, spot[1] / 16.0F + 0.21F, DEPTH / 16.0F);
            // Turn the item to face out of the shelf.
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(180.0F));
            poseStack.method_22905(SCALE, SCALE, SCALE);
            state.items[i].submit(poseStack, collector, state.light, class_4608.field_21444, 0);
            poseStack.method_22909();
        }
        poseStack.method_22909();
    }

    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        class_2350 facing = class_2350.field_11043;
        /**
         * Default light value, used until a level is available to sample from.
         */
        int light = 15728880;
        final ItemStackRenderState[] items = new ItemStackRenderState[PrizeShelfBlockEntity.SLOTS];

        State() {
            for (int i = 0; i < items.length; i++) items[i] = new ItemStackRenderState();
        }
    }
}
