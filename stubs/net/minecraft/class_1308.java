package net.minecraft;

/** Stand-in for Minecraft's MobEntity (class_1308): a mob without AI (the stand-in runs none). */
public abstract class class_1308 extends class_1309 {
    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
    }

    /** The NoAI flag, which nothing in the stand-in sets. */
    public boolean method_5987() {
        return false;
    }
}
