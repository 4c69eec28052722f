package net.minecraft;

import java.util.function.Predicate;

/** Stand-in for Minecraft's DirectionProperty (class_2753): an enum property over some directions. */
public class class_2753 extends class_2754<class_2350> {
    public class_2753(String name, Predicate<class_2350> filter) {
        super(name, class_2350.class, filter);
    }
}
