package net.minecraft;

/** Stand-in for Minecraft's ParticleTypes (class_2398): the vanilla particles this mod spawns. */
public final class class_2398 {
    public static final class_2400 field_11203 = of("poof");
    public static final class_2400 field_11205 = of("crit");
    public static final class_2400 field_11207 = of("end_rod");
    public static final class_2400 field_11211 = of("happy_villager");
    public static final class_2400 field_11214 = of("enchanted_hit");
    public static final class_2400 field_11220 = of("firework");
    public static final class_2400 field_11224 = of("note");
    public static final class_2400 field_11240 = of("flame");
    public static final class_2400 field_11246 = of("item_snowball");
    public static final class_2400 field_11248 = of("totem_of_undying");
    public static final class_2400 field_11251 = of("smoke");
    public static final class_2400 field_29642 = of("wax_on");
    public static final class_2400 field_29643 = of("wax_off");
    public static final class_2400 field_29644 = of("electric_spark");

    private class_2398() {
    }

    /**
     * Only wraps the id in a record, unlike Minecraft, which registers each particle type in its
     * particle type registry.
     */
    private static class_2400 of(String id) {
        return new class_2400(class_2960.method_60656(id));
    }
}
