/*
 * Drives a thrown basketball whose path comes from a HoopSim, not from the engine's motion. The
 * launch values (cabinet, facing, start position, velocity, phase, fire flag) are stored as
 * tracked data. Server and client therefore each build a sim from the same inputs and step it once
 * per tick. The entity's world position is the sim's cabinet-local point mapped through toWorld.
 * The client only draws a fire trail. The server plays sounds from the sim's event flags, reports
 * one score or miss to HoopManager, and removes the ball after the sim finishes.
 */
package com.example.entity;

import com.example.ModItems;
import com.example.arcade.HoopManager;
import com.example.arcade.HoopSim;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3857;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class HoopBallEntity extends class_3857 {
    /**
     * Each key below is registered on this class, and its value is written on the server and read
     * back on both sides.
     */
    private static final class_2940<class_2338> MACHINE =
        class_2945.method_12791(HoopBallEntity.class, class_2943.field_13324);
    private static final class_2940<Integer> FACING =
        class_2945.method_12791(HoopBallEntity.class, class_2943.field_13327);
    /** Release position as machine-local (cabinet-relative) coordinates. */
    private static final class_2940<Vector3f> START_POS =
        class_2945.method_12791(HoopBallEntity.class, class_2943.field_42237);
    private static final class_2940<Vector3f> START_VEL =
        class_2945.method_12791(HoopBallEntity.class, class_2943.field_42237);
    private static final class_2940<Long> PHASE =
        class_2945.method_12791(HoopBallEntity.class, class_2943.field_39965);
    private static final class_2940<Boolean> FIRE =
        class_2945.method_12791(HoopBallEntity.class, class_2943.field_13323);

    /**
     * This is null for a ball built by the registry constructor until method_5773 creates it from
     * tracked data.
     */
    private @Nullable HoopSim sim;
    /**
     * This makes sure HoopManager receives exactly one of ballScored or ballMissed per ball.
     */
    private boolean resolved;
    /**
     * Counts ticks after the sim reports done, to delay removal.
     */
    private int doneTicks;

    public long sessionId;
    public int multiplier = 1;
    public int thrownTicksLeft;

    /**
     * The registry uses this constructor, as in ModEntities, and it leaves sim null.
     */
    public HoopBallEntity(class_1299<? extends HoopBallEntity> type, class_1937 world) {
        super(type, world);
    }

    public HoopBallEntity(class_1937 world, class_1309 owner, class_2338 machine, class_2350 facing,
                          Vector3f pos, Vector3f vel, long phase, boolean fire) {
        super(ModEntities.HOOP_BALL, owner, world);
        this.method_16940(new class_1799(ModItems.ARCADE_BASKETBALL));
        // Tracked values are written before newSim, because newSim reads its inputs back from
        // them.
        field_6011.method_12778(MACHINE, machine.method_10062());
        field_6011.method_12778(FACING, facing.method_10161());
        field_6011.method_12778(START_POS, pos);
        field_6011.method_12778(START_VEL, vel);
        field_6011.method_12778(PHASE, phase);
        field_6011.method_12778(FIRE, fire);
        this.sim = newSim();
        // The ball is placed at the sim's starting point, so its first tick begins at the release
        // position.
        this.method_33574(worldPos(this.sim));
        this.method_5875(true);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // These defaults apply until the server's values are received.
        super.method_5693(builder);
        builder.method_56912(MACHINE, class_2338.field_10980);
        builder.method_56912(FACING, class_2350.field_11043.method_10161());
        builder.method_56912(START_POS, new Vector3f());
        builder.method_56912(START_VEL, new Vector3f());
        builder.method_56912(PHASE, -2305843009213693952L);
        builder.method_56912(FIRE, false);
    }

    protected class_1792 method_16942() {
        return ModItems.ARCADE_BASKETBALL;
    }

    public class_2338 machine() {
        return field_6011.method_12789(MACHINE);
    }

    public class_2350 facing() {
        return class_2350.method_10139(field_6011.method_12789(FACING));
    }

    /**
     * The sim is built only from tracked data, so both sides start from identical inputs.
     */
    private HoopSim newSim() {
        Vector3fc p = field_6011.method_12789(START_POS);
        Vector3fc v = field_6011.method_12789(START_VEL);
        return new HoopSim(p.x(), p.y(), p.z(), v.x(), v.y(), v.z(), field_6011.method_12789(PHASE));
    }

    /** Cabinet-local → world: +a along the facing, +b up, +c toward the facing's clockwise side. */
    public static class_243 toWorld(class_2338 machine, class_2350 facing, double a, double b, double c) {
        class_2350 right = facing.method_10170();
        double x = machine.method_10263() + 0.5 + facing.method_10148() * a + right.method_10148() * c;
        double z = machine.method_10260() + 0.5 + facing.method_10165() * a + right.method_10165() * c;
        return new class_243(x, machine.method_10264() + b, z);
    }

    private class_243 worldPos(HoopSim s) {
        // The sim height is lowered by 0.12, and the client trail adds 0.12 back, so the trail is
        // emitted at the sim's own height.
        return toWorld(machine(), facing(), s.a, s.y - 0.12, s.c);
    }

    @Override
    public void method_5773() {
        if (sim == null) {
            // Tracked state may arrive a tick after spawn.
            if (this.field_6012 < 1) {
                return;
            }
            this.sim = newSim();
        }
        HoopSim s = sim;
        // The sim advances one step per game tick on each side.
        s.step();

        class_243 pos = worldPos(s);
        // Motion is set to the move this tick makes, computed before the position is overwritten.
        this.method_18799(pos.method_1020(this.method_19538()));
        this.method_33574(pos);

        if (!(this.method_37908() instanceof class_3218 sw)) {
            // Client: fire trail.
            if (field_6011.method_12789(FIRE) && !s.done) {
                this.method_37908().method_8406(class_2398.field_11240,
                    pos.field_1352, pos.field_1351 + 0.12, pos.field_1350, 0, 0.01, 0);
                // The second particle is added only on even ticks.
                if (this.field_6012 % 2 == 0) {
                    this.method_37908().method_8406(class_2398.field_11251,
                        pos.field_1352, pos.field_1351 + 0.12, pos.field_1350, 0, 0.01, 0);
                }
            }
            return;
        }

        serverFx(sw, s, pos);

        // The score is checked first, so a tick that raises both evScore and evFirstFloor counts
        // as a score.
        if (s.evScore && !resolved) {
            resolved = true;
            HoopManager.ballScored(this, s);
        }
        // First floor contact or the end of the run without a score counts as a miss.
        if ((s.evFirstFloor || s.done) && !resolved) {
            resolved = true;
            HoopManager.ballMissed(this);
        }
        // Removal happens on the second tick after done. A returned ball gets particles and a
        // sound first.
        if (s.done && ++doneTicks > 1) {
            if (s.returned) {
                sw.method_14199(class_2398.field_11203, pos.field_1352, pos.field_1351 + 0.1, pos.field_1350, 3, 0.05, 0.05, 0.05, 0.01);
                sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_14808, class_3419.field_15245, 0.4f, 0.6f);
            }
            this.method_31472();
        }
    }

    private void serverFx(class_3218 sw, HoopSim s, class_243 pos) {
        if (s.evRim) {
            // The rim pitch varies randomly between 1.4 and 1.7.
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_24062, class_3419.field_15245, 0.9f, 1.4f + field_5974.method_43057() * 0.3f);
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_14833, class_3419.field_15245, 0.12f, 2.0f);
        }
        if (s.evBoard) {
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_14808, class_3419.field_15245, 0.9f, 0.7f);
        }
        if (s.evNet) {
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_14628, class_3419.field_15245, 0.5f, 1.3f);
        }
        if (s.evFloor) {
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_14808, class_3419.field_15245, 0.5f, 0.5f);
        }
    }

    public boolean method_5863() {
        return false;
    }

    public boolean method_31746() {
        return false;
    }
}
