package net.minecraft;

/** Stand-in for Minecraft's ShapeContext (class_3726): who a shape is asked for; the host asks for nobody. */
public interface class_3726 {
    class_3726 ABSENT = new class_3726() {
    };
}
