/*
 * Provides an invisible, rideable seat entity that carries a passenger and removes itself once it
 * is no longer needed. On the server it is discarded when its last passenger leaves, or, from age
 * 2 on, when it has no passenger or the block at its position is neither an ArcadeStoolBlock nor a
 * SeatProvider. It declares no tracked data and reads or writes no NBT.
 */
package com.example.entity;

import com.example.block.decor.ArcadeStoolBlock;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2945;
import net.minecraft.class_4048;

public class SeatEntity extends class_1297 {
    public SeatEntity(class_1299<? extends SeatEntity> type, class_1937 world) {
        super(type, world);
        this.field_5960 = true;
    }

    /**
     * This only constructs and positions the seat; it is not added to the world here.
     */
    public static SeatEntity create(class_1937 world, double x, double y, double z) {
        SeatEntity seat = new SeatEntity(ModEntities.SEAT, world);
        seat.method_5814(x, y, z);
        return seat;
    }

    /**
     * No tracked data is declared, and the two NBT hooks below do nothing, so the seat keeps no
     * state.
     */
    protected void method_5693(class_2945.class_9222 builder) {
    }

    public boolean method_5643(class_1282 source, float amount) {
        // The source and amount are ignored, and false is always returned.
        return false;
    }

    protected void method_5749(class_2487 nbt) {
    }

    protected void method_5652(class_2487 nbt) {
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // The checks run on the server only, and only once the age passes 1, so a fresh seat has
        // time to receive its rider. If the rider is gone or the block below is replaced,
        // passengers are removed and the seat is discarded.
        if (!this.method_37908().method_8608() && this.field_6012 > 1 && (this.method_5685().isEmpty()
                || (!(this.method_37908().method_8320(this.method_24515()).method_26204() instanceof ArcadeStoolBlock)
                && !(this.method_37908().method_8320(this.method_24515()).method_26204() instanceof SeatProvider)))) {
            this.method_5772();
            this.method_31472();
        }
    }

    @Override
    protected void method_5793(class_1297 passenger) {
        super.method_5793(passenger);
        // The seat is discarded on the server as soon as the last passenger leaves, without
        // waiting for the next tick.
        if (!this.method_37908().method_8608() && this.method_5685().isEmpty()) {
            this.method_31472();
        }
    }

    protected class_243 method_52533(class_1297 passenger, class_4048 dimensions, float scaleFactor) {
        // A zero offset puts the rider at the seat's own position.
        return class_243.field_1353;
    }

    public class_243 method_24829(class_1309 passenger) {
        // Returns a point 0.35 above the seat, on the same x and z.
        return new class_243(this.method_23317(), this.method_23318() + 0.35, this.method_23321());
    }

    public boolean method_5863() {
        return false;
    }

    public boolean method_31746() {
        return false;
    }

    public boolean method_5786(class_2487 nbt) {
        // This always returns false.
        return false;
    }
}
