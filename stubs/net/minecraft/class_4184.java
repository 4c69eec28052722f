package net.minecraft;

/** Stand-in for Minecraft's Camera (class_4184): where the frame is seen from, the player's eyes. */
public class class_4184 {
    private class_243 pos = class_243.field_1353;

    public class_243 method_19326() {
        return pos;
    }

    /** Moves the camera to the entity's eyes (each frame). */
    public void update(class_1297 entity) {
        pos = entity.method_33571();
    }
}
