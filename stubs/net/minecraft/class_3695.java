package net.minecraft;

/** Stand-in for Minecraft's Profiler (class_3695): the mod only passes it along; nothing is measured. */
public interface class_3695 {
    /** The profiler the host hands to reload listeners. */
    class_3695 NONE = new class_3695() { };
}
