package net.minecraft;

/** Stand-in for Minecraft's SoundInstance (class_1113): one sound to play, where and how loud. */
public interface class_1113 {
    /** How the sound fades with distance. */
    enum class_1114 {
        field_5478,
        field_5476
    }

    static class_5819 method_43221() {
        return class_5819.method_43049(System.nanoTime());
    }

    class_2960 method_4775();

    class_3419 method_4774();

    double method_4784();

    double method_4779();

    double method_4778();

    class_1114 method_4777();

    float method_4781();

    boolean method_4786();

    default boolean method_4785() {
        return false;
    }

    boolean method_4787();
}
