package net.minecraft;

/** Stand-in for Minecraft's OverlayTexture (class_4608): the packed overlay coordinates. */
public final class class_4608 {
    /** No hurt tint, no white flash: u 0, v 10. */
    public static final int field_21444 = 10 << 16;

    private class_4608() {
    }
}
