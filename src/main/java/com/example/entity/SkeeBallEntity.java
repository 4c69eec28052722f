/*
 * Drives a skee-ball whose path comes from a SkeeBallSim built from a throw's power and aim. The
 * lane, facing, power and aim are stored as tracked data, so a client can build the same sim and
 * step it each tick alongside the server. Each tick clears the sim's events, steps it, and moves
 * the entity to the lane-relative point mapped into the world. The client only draws a trail while
 * the ball is airborne. The server plays sounds for the sim's events, reports the landing once to
 * SkeeBallManager, then removes the ball.
 */
package com.example.entity;

import com.example.arcade.SkeeBallManager;
import com.example.arcade.SkeeBallSim;

import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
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

public class SkeeBallEntity extends class_3857 {
    /**
     * Each key below is set by the throwing constructor and read on both sides.
     */
    private static final class_2940<class_2338> LANE =
        class_2945.method_12791(SkeeBallEntity.class, class_2943.field_13324);
    private static final class_2940<Integer> FACING =
        class_2945.method_12791(SkeeBallEntity.class, class_2943.field_13327);
    private static final class_2940<Float> POWER =
        class_2945.method_12791(SkeeBallEntity.class, class_2943.field_13320);
    private static final class_2940<Float> AIM =
        class_2945.method_12791(SkeeBallEntity.class, class_2943.field_13320);

    /**
     * This is null for a ball built by the registry constructor until tracked values are
     * available.
     */
    private @Nullable SkeeBallSim sim;
    // The landing is reported once; the ball then lingers a couple of ticks before removal.
    private boolean reported;
    /**
     * Counts ticks after the sim reports done().
     */
    private int doneTicks;

    public SkeeBallEntity(class_1299<? extends SkeeBallEntity> type, class_1937 world) {
        super(type, world);
    }

    /**
     * Tracked values are written and the sim is built from the same power and aim arguments. The
     * ball is then placed at the sim's start point.
     */
    public SkeeBallEntity(class_1937 world, class_1309 owner, class_2338 lane, class_2350 facing, float power, float aim) {
        super(ModEntities.SKEE_BALL, owner, world);
        this.method_16940(new class_1799(class_1802.field_8777));
        field_6011.method_12778(LANE, lane.method_10062());
        field_6011.method_12778(FACING, facing.method_10161());
        field_6011.method_12778(POWER, power);
        field_6011.method_12778(AIM, aim);
        this.sim = new SkeeBallSim(power, aim);
        this.method_33574(worldPos(this.sim));
        this.method_5875(true);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        // These defaults apply until the server's values are received.
        super.method_5693(builder);
        builder.method_56912(LANE, class_2338.field_10980);
        builder.method_56912(FACING, class_2350.field_11043.method_10161());
        builder.method_56912(POWER, 0.5f);
        builder.method_56912(AIM, 0.0f);
    }

    protected class_1792 method_16942() {
        return class_1802.field_8777;
    }

    public class_2338 lane() {
        return field_6011.method_12789(LANE);
    }

    public class_2350 facing() {
        return class_2350.method_10139(field_6011.method_12789(FACING));
    }

    /** Sim local → world: +a along the facing, +c toward the facing's clockwise side, y up. */
    private class_243 worldPos(SkeeBallSim s) {
        class_2338 lane = lane();
        class_2350 facing = facing();
        class_2350 right = facing.method_10170();
        double x = lane.method_10263() + 0.5 + facing.method_10148() * s.a + right.method_10148() * s.c;
        double z = lane.method_10260() + 0.5 + facing.method_10165() * s.a + right.method_10165() * s.c;
        return new class_243(x, lane.method_10264() + s.y - 0.09, z);
    }

    @Override
    public void method_5773() {
        if (sim == null) {
            // The ball waits until its age reaches 1 before building the sim.
            if (this.field_6012 < 1) {
                return;
            }
            // Tracked state may arrive a tick after spawn.
            this.sim = new SkeeBallSim(field_6011.method_12789(POWER), field_6011.method_12789(AIM));
        }
        SkeeBallSim s = sim;
        // Events are cleared before each step, so the ev flags read below describe only this tick.
        s.clearEvents();
        s.step();

        class_243 pos = worldPos(s);
        // Motion is set to this tick's displacement before the new position is applied.
        this.method_18799(pos.method_1020(this.method_19538()));
        this.method_33574(pos);

        if (!(this.method_37908() instanceof class_3218 sw)) {
            // Client: trail while airborne.
            if (s.phase == SkeeBallSim.Phase.AIR && this.field_6012 % 2 == 0) {
                this.method_37908().method_8406(class_2398.field_11246, pos.field_1352, pos.field_1351 + 0.05, pos.field_1350, 0, 0, 0);
            }
            return;
        }

        serverFx(sw, s, pos);

        // done() may stay true for several ticks, and the reported flag keeps the landing to a
        // single call.
        if (s.done() && !reported) {
            reported = true;
            SkeeBallManager.ballLanded(this, s);
        }
        // Removal happens on the third tick after done().
        if (s.done() && ++doneTicks > 2) {
            this.method_31472();
        }
    }

    private void serverFx(class_3218 sw, SkeeBallSim s, class_243 pos) {
        if (s.phase == SkeeBallSim.Phase.ROLL && this.field_6012 % 3 == 0) {
            // The rolling sound plays every third tick, with pitch rising with s.va; for example,
            // va = 0.1 gives 0.55 + 0.2 = 0.75.
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_15053, class_3419.field_15245, 0.35f, 0.55f + (float) s.va * 2.0f);
        }
        if (s.evLaunch) {
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_14808, class_3419.field_15245, 0.5f, 1.3f);
        }
        if (s.evRail) {
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_14808, class_3419.field_15245, 0.3f, 1.8f);
        }
        if (s.evBack) {
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_14718, class_3419.field_15245, 0.9f, 0.6f);
        }
        if (s.evLand) {
            sw.method_43128(null, pos.field_1352, pos.field_1351, pos.field_1350, class_3417.field_15148, class_3419.field_15245, 0.7f, 1.0f);
            // The landing also sends five particles around the ball.
            sw.method_14199(class_2398.field_11246, pos.field_1352, pos.field_1351, pos.field_1350, 5, 0.05, 0.02, 0.05, 0.02);
        }
    }

    public boolean method_5863() {
        return false;
    }

    public boolean method_31746() {
        return false;
    }
}
