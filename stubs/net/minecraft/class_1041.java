package net.minecraft;

/** Stand-in for Minecraft's Window (class_1041): a window of 854 x 480 pixels at GUI scale 2, never shown. */
public class class_1041 {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    private static final int SCALE = 2;

    public int method_4486() {
        return WIDTH / SCALE;
    }

    public int method_4502() {
        return HEIGHT / SCALE;
    }

    /** The window's native handle, which the keyboard state is asked by. */
    public long method_4490() {
        return 1L;
    }
}
