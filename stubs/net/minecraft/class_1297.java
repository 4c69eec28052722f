/*
 * Holds an entity's position, look, velocity, riding links, tracked data and removal flag. The
 * constructor calls the subclass's method_5693 before field_6011 is assigned, so that method sees
 * field_6011 as null. Riding keeps both sides linked, the rider's vehicle and the vehicle's
 * passengers list, and method_31472 breaks both directions once.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Minecraft's Entity (class_1297): position, look, velocity, riding, tracked data and removal; the
 * world ticks it and syncs it to the client world. No physics beyond what the subclasses do.
 */
public abstract class class_1297 implements class_1275, class_2165, class_9015 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final class_1299<?> type;
    private class_1937 world;
    private int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private class_243 pos = class_243.field_1353;
    private class_243 velocity = class_243.field_1353;
    private float yaw;
    private float pitch;
    private float headYaw;
    private boolean onGround;
    private boolean noGravity;
    private boolean sneaking;
    private boolean removed;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    public boolean field_5960;
    /**
     * Seeded from the id, so it repeats between runs, unlike the game's unseeded entity random.
     */
    protected final class_5819 field_5974 = class_5819.method_43049(id * 0x9E3779B97F4A7C15L);
    protected final class_2945 field_6011;
    public int field_6012;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.field_6011 = builder.build();
    }

    protected abstract void method_5693(class_2945.class_9222 builder);

    /** One game tick of the entity's own behaviour (the world advances {@code age} first); plain entities stay put. */
    public void method_5773() {
    }

    /**
     * Moves by the velocity: freely sideways, and downwards until the top of the first collision box crossed, where
     * the entity lands (on ground, vertical speed zero).
     */
    protected void move() {
        // Collides only while falling, against the collision boxes of the blocks below; sideways
        // and upward motion pass through blocks, unlike the game's full collision.
        double from = pos.field_1351;
        double to = from + velocity.field_1351;
        double land = Double.NEGATIVE_INFINITY;
        class_243 at = pos.method_1031(velocity.field_1352, 0, velocity.field_1350);
        for (int y = (int) Math.floor(from); y >= Math.floor(to) - 1 && velocity.field_1351 <= 0; y--) {
            class_2338 p = class_2338.method_49637(at.field_1352, y, at.field_1350);
            class_2680 state = world.method_8320(p);
            for (class_238 box : state.method_26204().method_9549(state, world, p, class_3726.ABSENT).getBoundingBoxes()) {
                double top = y + box.field_1325;
                if (top <= from + 1.0E-7 && top >= to) {
                    land = Math.max(land, top);
                }
            }
        }
        onGround = land > Double.NEGATIVE_INFINITY;
        method_33574(new class_243(at.field_1352, onGround ? land : to, at.field_1350));
        if (onGround) {
            velocity = new class_243(velocity.field_1352, 0, velocity.field_1350);
        }
    }

    // ── Identity ──

    public class_1299<?> method_5864() {
        return type;
    }

    public int method_5628() {
        return id;
    }

    /** Gives a synced copy the server entity's id and uuid. */
    public void setIdentity(int id, UUID uuid) {
        this.id = id;
        this.uuid = uuid;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1937 method_37908() {
        return world;
    }

    public void setWorld(class_1937 world) {
        this.world = world;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43471("entity." + type.toString().replace(':', '.'));
    }

    @Override
    public class_2561 method_5476() {
        return method_5477();
    }

    /** Entities have no chat; players override. */
    @Override
    public void method_43496(class_2561 message) {
    }

    public boolean method_5687(int permissionLevel) {
        return false;
    }

    public boolean method_7325() {
        return false;
    }

    // ── Position and look ──

    public class_243 method_19538() {
        return pos;
    }

    public double method_23317() {
        return pos.field_1352;
    }

    public double method_23318() {
        return pos.field_1351;
    }

    public double method_23321() {
        return pos.field_1350;
    }

    public void method_33574(class_243 pos) {
        this.pos = pos;
    }

    public void method_5814(double x, double y, double z) {
        method_33574(new class_243(x, y, z));
    }

    public class_2338 method_24515() {
        return class_2338.method_49637(pos.field_1352, pos.field_1351, pos.field_1350);
    }

    public class_238 method_5829() {
        class_4048 d = type.method_18386();
        return new class_238(pos.field_1352 - d.width() / 2, pos.field_1351, pos.field_1350 - d.width() / 2,
                pos.field_1352 + d.width() / 2, pos.field_1351 + d.height(), pos.field_1350 + d.width() / 2);
    }

    /** Eye height above the feet. */
    protected double eyeHeight() {
        return type.method_18386().height() * 0.85;
    }

    public double method_23320() {
        return pos.field_1351 + eyeHeight();
    }

    public class_243 method_33571() {
        return new class_243(pos.field_1352, method_23320(), pos.field_1350);
    }

    public class_243 method_5836(float tickDelta) {
        // Ignores tickDelta and gives the current eye position, where the game interpolates from
        // the last tick.
        return method_33571();
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    public void method_5847(float headYaw) {
        this.headYaw = headYaw;
    }

    public float method_5791() {
        return headYaw;
    }

    /** Unit vector of the look direction. */
    public class_243 method_5720() {
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(-yaw);
        return new class_243(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public class_243 method_5828(float tickDelta) {
        // Ignores tickDelta, where the game interpolates pitch and yaw between ticks.
        return method_5720();
    }

    public double method_5649(double x, double y, double z) {
        double dx = pos.field_1352 - x, dy = pos.field_1351 - y, dz = pos.field_1350 - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double method_5707(class_243 v) {
        return method_5649(v.field_1352, v.field_1351, v.field_1350);
    }

    public double method_5858(class_1297 other) {
        return method_5707(other.pos);
    }

    // ── Motion ──

    public class_243 method_18798() {
        return velocity;
    }

    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    public void method_5762(double dx, double dy, double dz) {
        method_18799(velocity.method_1031(dx, dy, dz));
    }

    public boolean method_24828() {
        return onGround;
    }

    public void method_5875(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public boolean method_5740() {
        return noGravity;
    }

    public boolean method_5715() {
        return sneaking;
    }

    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    // ── Riding ──

    public boolean method_5873(class_1297 entity, boolean force) {
        if (entity == this || entity.vehicle == this || vehicle == entity || !force && !entity.passengers.isEmpty()) {
            return false;
        }
        method_5848();
        vehicle = entity;
        entity.passengers.add(this);
        return true;
    }

    public void method_5848() {
        class_1297 v = vehicle;
        if (v != null) {
            vehicle = null;
            v.method_5793(this);
            if (this instanceof class_1309 living) {
                method_33574(v.method_24829(living));
            }
        }
    }

    protected void method_5793(class_1297 passenger) {
        passengers.remove(passenger);
    }

    public void method_5772() {
        for (class_1297 p : List.copyOf(passengers)) {
            p.method_5848();
        }
    }

    public List<class_1297> method_5685() {
        return List.copyOf(passengers);
    }

    public boolean method_5782() {
        return !passengers.isEmpty();
    }

    public class_1297 method_5854() {
        return vehicle;
    }

    public boolean method_5765() {
        return vehicle != null;
    }

    /** Where a passenger sits, relative to this entity's position. */
    protected class_243 method_52533(class_1297 passenger, class_4048 dimensions, float scaleFactor) {
        return new class_243(0, dimensions.height(), 0);
    }

    /** Moves a passenger to its seat (the world calls this after the passenger's tick). */
    public void updatePassengerPosition(class_1297 passenger) {
        passenger.method_33574(pos.method_1019(method_52533(passenger, type.method_18386(), 1.0f)));
    }

    /** Where a passenger stands after dismounting. */
    public class_243 method_24829(class_1309 passenger) {
        return new class_243(pos.field_1352, method_5829().field_1325, pos.field_1350);
    }

    // ── Removal ──

    public void method_31472() {
        if (!removed) {
            removed = true;
            method_5772();
            method_5848();
        }
    }

    public boolean method_31481() {
        return removed;
    }

    public boolean method_5805() {
        return !removed;
    }
}
