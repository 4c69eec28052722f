package net.minecraft;

/** Stand-in for Minecraft's ScreenshotRecorder (class_318). */
public final class class_318 {
    private class_318() {
    }

    /** The framebuffer's picture: the stand-in draws no pixels, so it is black. */
    public static class_1011 method_1663(class_276 framebuffer) {
        class_1011 image = new class_1011(framebuffer.field_1482, framebuffer.field_1481, false);
        for (int y = 0; y < framebuffer.field_1481; y++) {
            for (int x = 0; x < framebuffer.field_1482; x++) {
                image.method_4305(x, y, 0xFF000000);
            }
        }
        return image;
    }
}
