package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.block.ClawMachineBlock;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.ItemModelResolver;
import com.example.client.compat.ItemStackRenderState;
import com.example.client.compat.LightCoordsUtil;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.SubmitNodeCollector;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4608;
import net.minecraft.class_5481;
import net.minecraft.class_5614;
import net.minecraft.class_7833;
import net.minecraft.class_811;

import org.jetbrains.annotations.Nullable;

/**
 * In-world prizes for the claw machine, placed from the block entity's stock,
 * plus a blinking sign when the machine is sold out.
 */
@Environment(EnvType.CLIENT)
public class ClawMachineRenderer implements BlockEntityRenderer<ClawMachineBlockEntity, ClawMachineRenderer.State> {
    /**
     * At most 8 prizes are drawn; later stock entries are ignored.
     */
    private static final int MAX = 8;
    private static final float FLOOR = 17f;
    private static final float PIT_MIN = 4.2f; // pit bounds in pixels
    private static final float PIT_MAX = 11.8f;
    private static final float PRIZE_SIZE = 0.25f;
    private static final int DROP_TICKS = 24;
    private final ItemModelResolver itemModelResolver = ItemModelResolver.INSTANCE;
    private final class_327 font;
    // Resolved prize icons, cached by prize index.
    private class_1799 @Nullable [] icons;

    @Environment(EnvType.CLIENT)
    public static class State extends BlockEntityRenderState {
        class_2350 facing = class_2350.field_11043;
        int light = 15728880;

        int count; // number of valid placed prizes this frame
        boolean soldOut;
        float time;                    // world time + partial tick, for the sign blink
        final ItemStackRenderState[] items = new ItemStackRenderState[MAX];
        final float[] x = new float[MAX], z = new float[MAX];    // item-centre position in the pit (px)
        final float[] y = new float[MAX];                        // rendered height in blocks, including rest offset

        final float[] yaw = new float[MAX];                      // Y-rotation, degrees
        final float[] tilt = new float[MAX];                     // placement X-tilt, degrees
        final float[] scale = new float[MAX];                    // uniform model scale to prizeSize
        final float[] offX = new float[MAX], offZ = new float[MAX]; // model-bbox centre, scale-1, pre-roll
        final boolean[] flat = new boolean[MAX];                 // lying flat

        State() {
            for (int i = 0; i < MAX; i++) items[i] = new ItemStackRenderState();
        }
    }

    public ClawMachineRenderer(class_5614.class_5615 context) {
        font = context.method_32143();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public int method_33893() {
        return 32;
    }

    /** Stable 0..1 hash so placement is deterministic and never reshuffles. */
    private static float hash(int seedX, int seedZ, int salt) {
        // Large odd multipliers spread the inputs before the shifts and multiply mix the bits. The
        // same x, z and salt always give the same value, so yaw and tilt stay fixed across frames.
        int h = seedX * 73856093 ^ seedZ * 19349663 ^ salt * 83492791;
        h ^= h >>> 13;
        h *= 1540483477;
        h ^= h >>> 15;
        // The low 16 bits divided by 65535 give a value in 0..1 inclusive.
        return (h & 0xFFFF) / 65535.0f;
    }

    @Override
    public void extractRenderState(ClawMachineBlockEntity entity, State state, float partialTick,
                                   class_243 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(entity, state, partialTick, cameraPos, breakProgress);
        state.facing = entity.method_11010().method_28498(ClawMachineBlock.FACING)
                ? entity.method_11010().method_11654(ClawMachineBlock.FACING) : class_2350.field_11043;
        state.count = 0;
        state.soldOut = entity.soldOut();
        // Without a level no prizes are placed, but soldOut is already set, so the sign can still
        // show.
        if (entity.method_10997() == null) return;
        // Light is sampled from the block on the facing side, then raised to at least block light
        // 13.
        int neighborLight = LightCoordsUtil.getLightCoords(entity.method_10997(), entity.method_11016().method_10093(state.facing));
        // Guarantee a minimum light level inside the prize room.
        state.light = LightCoordsUtil.max(neighborLight, LightCoordsUtil.pack(13, 0));
        long now = entity.method_10997().method_8510();
        // The modulo keeps the value small enough that float keeps the partial tick; it only
        // drives the blink.
        state.time = now % 24000L + partialTick;
        float age = (now - entity.lastRestock()) + partialTick;
        List<ClawMachineBlockEntity.Entry> stock = entity.stock();
        List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
        int seed = (int) entity.method_11016().method_10063();
        for (int i = 0; i < stock.size() && state.count < MAX; i++) {
            ClawMachineBlockEntity.Entry entry = stock.get(i);
            int prize = entry.prizeIndex();
            // Skip entries without a prize.
            if (prize < 0) continue;
            // The cache is rebuilt whenever the prize list size changes. prizeIndex must be below
            // clawPrizes().size().
            if (icons == null || icons.length != prizes.size()) icons = new class_1799[prizes.size()];
            class_1799 icon = icons[prize];
            if (icon == null) icon = icons[prize] = prizes.get(prize).icon();
            ItemStackRenderState item = state.items[state.count];
            item.clear();
            itemModelResolver.updateForTopItem(item, icon, class_811.field_4319, entity.method_10997(), null, seed + i);
            // An empty model leaves count unchanged, so the next entry reuses this render slot.
            if (item.isEmpty()) continue;

            // Positions are keyed at 0.1 resolution for hashing, so a move of 0.1 gives a new yaw.
            int x = Math.round(entry.x() * 10.0f);
            int z = Math.round(entry.z() * 10.0f);

            // Entry x 0..100 and z 0..60 are clamped and mapped into the 4.2..11.8 px pit. X is
            // mirrored: x=0 gives 11.8 and x=100 gives 4.2, while z=30 gives 8.0.
            float fx = Math.max(0, Math.min(1, entry.x() / 100.0f));
            float fz = Math.max(0, Math.min(1, entry.z() / 60.0f));
            state.x[state.count] = PIT_MAX - fx * (PIT_MAX - PIT_MIN);
            state.z[state.count] = PIT_MIN + fz * (PIT_MAX - PIT_MIN);
            state.yaw[state.count] = hash(x, z, prize) * 360.0f;

            // Scale every prize to the same size and sit it on the floor using
            // its baked model bounds.
            class_238 bounds = item.getModelBoundingBox();
            double sizeX = bounds.method_17939(), sizeY = bounds.method_17940(), sizeZ = bounds.method_17941();
            double major = Math.max(sizeX, Math.max(sizeY, sizeZ));
            boolean validBounds = major > 0.001 && Double.isFinite(major);
            // The largest side becomes 0.25 blocks, with scale capped at 0.6. A major side of 1.0
            // gives 0.25, and 0.25 would give 1.0 but is capped to 0.6.
            float scale = validBounds ? (float) Math.min(0.6, PRIZE_SIZE / major) : PRIZE_SIZE;
            // Items that are thin in Z lie flat instead of standing upright.
            boolean isFlat = validBounds && sizeZ < 0.2 * Math.max(sizeX, sizeY); // wide in X/Y, nearly flat in Z
            state.flat[state.count] = isFlat;
            state.scale[state.count] = scale;
            // The offsets centre the model bounds on the origin at scale 1; submit applies them
            // after scaling.
            state.offX[state.count] = validBounds ? (float) -(bounds.field_1323 + sizeX / 2) : 0.0f;
            state.offZ[state.count] = validBounds ? (float) -(bounds.field_1321 + sizeZ / 2) : 0.0f;
            float restY;
            if (isFlat) {
                // Lying flat with a deterministic tilt of up to ±15 degrees; lift it
                // so the tilted rim still clears the floor.
                state.tilt[state.count] = (hash(z, x, 7) - 0.5f) * 30.0f;
                double base = Math.max(sizeX, sizeY);
                // Half the depth plus the rise of a half-width tilted rim. With tilt 15°, base 1,
                // depth 0.0625 and scale 0.25 this gives about 0.04 blocks.
                float rim = (float) ((sizeZ / 2 + base / 2 * Math.sin(Math.toRadians(Math.abs(state.tilt[state.count])))) * scale);
                // Slots step 0, 0.006, 0.012 so overlapping flat prizes do not sit at exactly the
                // same height.
                restY = rim + 0.004f + (state.count % 3) * 0.006f; // small per-slot offset
                // Lying flat, the model's Y extent becomes the depth offset.
                state.offZ[state.count] = validBounds ? (float) -(bounds.field_1322 + sizeY / 2) : 0.0f;
            } else {
                // Upright prizes lean at most ±6°.
                state.tilt[state.count] = (hash(z, x, 3) - 0.5f) * 12.0f;
                // This lifts the model so its lowest point, minY * scale, rests on the floor.
                restY = validBounds ? (float) (-bounds.field_1322 * scale) : 0.125f;
            }
            // After a restock, prizes drop into place, staggered by slot.
            float progress = (age - state.count * 2.0f) / DROP_TICKS;
            float fall = progress >= 1 ? 0.0f : progress <= 0 ? 1.0f : (1.0f - progress) * (1.0f - progress);
            // The base is 1.0625 blocks (17 px), and a prize drops from 0.3125 blocks (5 px) above
            // its rest height.
            state.y[state.count] = 1.0625f + restY + fall * 0.3125f;
            state.count++;
        }
    }

    @Override
    public void submit(State s, class_4587 pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Rotate about the block's centre to match the facing.
        float rot = switch (s.facing) {
            case field_11034 -> 270;
            case field_11035 -> 180;
            case field_11039 -> 90;
            default -> 0;
        };
        pose.method_22903();
        // Translate, rotate and translate back so the rotation pivots on the block centre, not its
        // corner.
        pose.method_46416(0.5f, 0, 0.5f);
        pose.method_22907(class_7833.field_40716.rotationDegrees(rot));
        pose.method_46416(-0.5f, 0, -0.5f);
        for (int i = 0; i < s.count; i++) {
            pose.method_22903();
            // Place the item centre at the slot, yaw it about that centre, then tilt it.
            pose.method_46416(s.x[i] / 16f, s.y[i], s.z[i] / 16f);
            pose.method_22907(class_7833.field_40716.rotationDegrees(s.yaw[i]));
            if (s.flat[i]) {
                pose.method_22907(class_7833.field_40714.rotationDegrees(-90 + s.tilt[i]));
            } else {
                pose.method_22907(class_7833.field_40714.rotationDegrees(s.tilt[i]));
            }
            pose.method_22905(s.scale[i], s.scale[i], s.scale[i]);
            // Applied after the scale, so the offsets are in unscaled model units. For flat prizes
            // the depth offset goes on the rotated Y axis.
            if (s.flat[i]) pose.method_46416(s.offX[i], s.offZ[i], 0.0f);
            else pose.method_46416(s.offX[i], 0.0f, s.offZ[i]);
            s.items[i].submit(pose, collector, s.light, class_4608.field_21444, 0);
            pose.method_22909();
        }

        // Blinking sold-out sign.
        if (s.soldOut) {
            // Swaps between red and amber every 10 ticks.
            boolean on = ((int) (s.time / 10)) % 2 == 0;
            text(pose, collector, class_2561.method_43471("minigamesarcade.claw.sold_out_sign").getString(),
                    8.0f / 16f, 22.5f / 16f, 1.7f / 16f, on ? 0xFFFF3B3B : 0xFFFFB300);
        }
        pose.method_22909();
    }

    private void text(class_4587 pose, SubmitNodeCollector collector, String value, float cx, float cy, float cz, int color) {
        // The minimum of 1 keeps the division below finite for empty text.
        int textWidth = Math.max(1, font.method_1727(value));
        // The text is fitted into 11/16 of a block, capped at 0.012. A width of 40 hits the cap,
        // while a width of 80 gives about 0.0086.
        float scale = Math.min(0.012f, 11.0f / 16.0f / textWidth);
        pose.method_22903();
        pose.method_46416(cx, cy, cz);
        pose.method_22907(class_7833.field_40716.rotationDegrees(180.0f));
        // Text is laid out with Y pointing down, so Y is negated to keep it upright.
        pose.method_22905(scale, -scale, scale);
        class_5481 visualOrder = class_2561.method_43470(value).method_30937();
        collector.submitText(pose, -textWidth / 2.0f, -4.0f, visualOrder, false,
                class_327.class_6415.field_33995, 15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        pose.method_22909();
    }
}
