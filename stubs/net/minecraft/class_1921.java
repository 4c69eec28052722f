/*
 * Bare named layers; text layers, unlike the game's, are not cached per texture.
 */
package net.minecraft;

/** Stand-in for Minecraft's RenderLayer (class_1921): named tokens, as no GPU state stands behind them. */
public final class class_1921 {
    private static final class_1921 GUI = new class_1921("gui");
    private static final class_1921 CUTOUT = new class_1921("cutout");
    private static final class_1921 TRANSLUCENT = new class_1921("translucent");

    private final String name;

    private class_1921(String name) {
        this.name = name;
    }

    public static class_1921 method_51784() {
        return GUI;
    }

    public static class_1921 method_23028(class_2960 texture) {
        return new class_1921("text " + texture);
    }

    public static class_1921 method_23581() {
        return CUTOUT;
    }

    public static class_1921 method_23583() {
        return TRANSLUCENT;
    }

    @Override
    public String toString() {
        return name;
    }
}
