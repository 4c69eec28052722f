package net.minecraft;

/** Stand-in for Minecraft's ThrownItemEntity (class_3857): a thrown entity showing an item, with its thrower. */
public abstract class class_3857 extends class_1297 {
    private static final class_2940<class_1799> ITEM = class_2945.method_12791(class_3857.class, class_2943.field_13322);

    private class_1297 owner;

    protected class_3857(class_1299<? extends class_3857> type, class_1937 world) {
        super(type, world);
    }

    protected class_3857(class_1299<? extends class_3857> type, class_1309 owner, class_1937 world) {
        this(type, world);
        this.owner = owner;
        method_5814(owner.method_23317(), owner.method_23320() - 0.1, owner.method_23321());
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
        builder.method_56912(ITEM, new class_1799(method_16942()));
    }

    protected abstract class_1792 method_16942();

    public void method_16940(class_1799 stack) {
        field_6011.method_12778(ITEM, stack.method_46651(1));
    }

    /** The item shown (what the flying-item renderer draws). */
    public class_1799 method_7495() {
        return field_6011.method_12789(ITEM);
    }

    /** The thrower, while it is in the world (none on the client copy). */
    public class_1297 method_24921() {
        return owner == null || owner.method_31481() ? null : owner;
    }
}
