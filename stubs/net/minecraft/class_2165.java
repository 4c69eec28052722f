package net.minecraft;

/** Stand-in for Minecraft's CommandOutput (class_2165): where command feedback and chat lines go. */
public interface class_2165 {
    void method_43496(class_2561 message);
}
