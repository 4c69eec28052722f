package net.minecraft;

/** Stand-in for Minecraft's WorldView (class_4538): a readable world with its height limits and registries. */
public interface class_4538 extends class_1920 {
    class_5455 method_30349();

    boolean method_8608();

    int method_31607();

    int method_31600();
}
