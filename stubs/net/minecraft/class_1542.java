/*
 * Each tick the dropped stack falls and slows, counts down its pickup delay, despawns at age 6000
 * and moves into an overlapping player's inventory.
 */
package net.minecraft;

import java.util.UUID;

/**
 * Stand-in for Minecraft's ItemEntity (class_1542): a dropped stack that falls, lands, and is picked up by a player
 * (its owner only, when set) once its pickup delay has run out; it despawns after five minutes.
 */
public class class_1542 extends class_1297 {
    private static final class_2940<class_1799> STACK = class_2945.method_12791(class_1542.class, class_2943.field_13322);

    private int pickupDelay;
    private UUID owner;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    /** A stack dropped at the position with a small random push, as broken blocks drop. */
    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(world, x, y, z, stack, world.method_8409().method_43058() * 0.2 - 0.1, 0.2,
                world.method_8409().method_43058() * 0.2 - 0.1);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack, double vx, double vy, double vz) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        method_18799(new class_243(vx, vy, vz));
        method_6979(stack);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        builder.method_56912(STACK, class_1799.field_8037);
    }

    public class_1799 method_6983() {
        return field_6011.method_12789(STACK);
    }

    public void method_6979(class_1799 stack) {
        field_6011.method_12778(STACK, stack);
    }

    public void method_48349(UUID owner) {
        this.owner = owner;
    }

    public void method_6982(int pickupDelay) {
        this.pickupDelay = pickupDelay;
    }

    @Override
    public void method_5773() {
        method_18799(method_18798().method_1031(0, -0.04, 0));
        move();
        class_243 v = method_18798().method_1021(0.98);
        method_18799(method_24828() ? new class_243(v.field_1352 * 0.5, v.field_1351, v.field_1350 * 0.5) : v);
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (method_37908() instanceof class_3218 world) {
            if (field_6012 >= 6000) {
                method_31472();
                return;
            }
            // Nearby item entities never merge their stacks here, unlike Minecraft's ItemEntity,
            // which combines matching stacks lying close together.
            for (class_3222 player : world.method_18456()) {
                if (pickupDelay == 0 && (owner == null || owner.equals(player.method_5667()))
                        && class_1937.intersects(player.method_5829(), method_5829(), 1.0)) {
                    class_1799 stack = method_6983();
                    player.method_31548().method_7394(stack);
                    if (stack.method_7960()) {
                        method_31472();
                        return;
                    }
                    method_6979(stack.method_7972());
                }
            }
        }
    }
}
