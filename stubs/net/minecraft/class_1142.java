package net.minecraft;

/** Stand-in for Minecraft's MusicTracker (class_1142): the game's background music, which the stand-in never starts. */
public class class_1142 {
    public void method_4859() {
    }
}
