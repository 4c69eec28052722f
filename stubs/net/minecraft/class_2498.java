/*
 * Minecraft's group also holds volume, pitch, step, hit and fall sounds.
 */
package net.minecraft;

/** Stand-in for Minecraft's BlockSoundGroup (class_2498): the break and place sounds of a material. */
public record class_2498(class_3414 breakSound, class_3414 placeSound) {
    public static final class_2498 field_11533 = of("metal");
    public static final class_2498 field_11537 = of("glass");
    public static final class_2498 field_11543 = of("wool");
    public static final class_2498 field_11544 = of("stone");
    public static final class_2498 field_11547 = of("wood");

    private static class_2498 of(String material) {
        return new class_2498(class_3414.method_47908(class_2960.method_60656("block." + material + ".break")),
                class_3414.method_47908(class_2960.method_60656("block." + material + ".place")));
    }
}
