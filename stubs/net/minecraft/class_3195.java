package net.minecraft;

import java.util.Set;

/** Stand-in for Minecraft's Structure (class_3195): a kind of structure and the structure tags it is in. */
public record class_3195(Set<class_6862<class_3195>> tags) {
}
