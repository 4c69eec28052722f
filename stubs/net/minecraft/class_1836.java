package net.minecraft;

/** Stand-in for Minecraft's TooltipType (class_1836): whether a tooltip shows advanced details. */
public interface class_1836 {
    class_1836 BASIC = () -> false;

    boolean isAdvanced();
}
