package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Minecraft's LivingEntity (class_1309): equipment, the two hands, item use (charge and release),
 * status effects kept as given, hand swings.
 */
public abstract class class_1309 extends class_1297 {
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final List<class_1293> effects = new ArrayList<>();
    private class_1799 activeItem = class_1799.field_8037;
    private class_1268 activeHand;
    private int useTimeLeft;
    private float health = 20.0f;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
    }

    /** Falls (unless riding or weightless), then counts down the item in use. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (!method_5740() && !method_5765()) {
            class_243 v = method_18798();
            method_18799(new class_243(v.field_1352 * 0.6, (v.field_1351 - 0.08) * 0.98, v.field_1350 * 0.6));
            move();
        }
        if (method_6115()) {
            class_1799 inHand = method_5998(activeHand);
            if (!class_1799.method_7984(inHand, activeItem) || --useTimeLeft <= 0) {
                method_6021();
            } else {
                activeItem = inHand;
            }
        }
    }

    // ── Equipment ──

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    public void method_6122(class_1268 hand, class_1799 stack) {
        method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack);
    }

    public class_1799 method_6047() {
        return method_5998(class_1268.field_5808);
    }

    public class_1799 method_6079() {
        return method_5998(class_1268.field_5810);
    }

    public class_1306 method_6068() {
        return class_1306.field_6183;
    }

    public boolean method_56992() {
        return false;
    }

    // ── Item use ──

    /** Starts using (charging) the item in the hand, for its item's maximum use time. */
    public void method_6019(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (!stack.method_7960() && !method_6115()) {
            activeItem = stack;
            activeHand = hand;
            useTimeLeft = stack.method_7909().method_7881(stack, this);
        }
    }

    public boolean method_6115() {
        return !activeItem.method_7960();
    }

    public class_1799 method_6030() {
        return activeItem;
    }

    public class_1268 method_6058() {
        return activeHand;
    }

    public int method_6014() {
        return useTimeLeft;
    }

    public int method_6048() {
        return method_6115() ? activeItem.method_7909().method_7881(activeItem, this) - useTimeLeft : 0;
    }

    /** Lets go of the used item: the item hears how many use ticks were left. */
    public void method_6075() {
        if (method_6115()) {
            class_1799 stack = activeItem;
            stack.method_7909().method_7840(stack, method_37908(), this, useTimeLeft);
            method_6021();
        }
    }

    public void method_6021() {
        activeItem = class_1799.field_8037;
        activeHand = null;
        useTimeLeft = 0;
    }

    /** Mirrors the server's item use on the client copy of a player. */
    public void syncActiveItem(class_1268 hand, int timeLeft) {
        activeHand = hand;
        activeItem = hand == null ? class_1799.field_8037 : method_5998(hand);
        useTimeLeft = timeLeft;
    }

    // ── Effects, swings, health ──

    /** One instance per effect, as in the game: a new one replaces the old. */
    public boolean method_6092(class_1293 effect) {
        effects.removeIf(e -> e.effect() == effect.effect());
        effects.add(effect);
        return true;
    }

    /** The effects given so far (the stand-in applies none; the console lists them). */
    public List<class_1293> getStatusEffects() {
        return List.copyOf(effects);
    }

    /** A swing is an animation only: the stand-in draws nothing. */
    public void method_6104(class_1268 hand) {
    }

    public void method_23667(class_1268 hand, boolean fromServerPlayer) {
    }

    public boolean method_29504() {
        return health <= 0;
    }

    @Override
    public boolean method_5805() {
        return super.method_5805() && !method_29504();
    }
}
