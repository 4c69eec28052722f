package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's StructureAccessor (class_5138): the structures of a world. The stand-in generates
 * none, so only the structures the host adds are known.
 */
public class class_5138 {
    private final List<class_3449> starts = new ArrayList<>();

    public void addStart(class_3449 start) {
        starts.add(start);
    }

    /** The structure in the tag with a piece containing the position, or null. */
    public @Nullable class_3449 method_57560(class_2338 pos, class_6862<class_3195> tag) {
        for (class_3449 start : starts) {
            if (start.getStructure().tags().contains(tag)
                    && start.method_14963().stream().anyMatch(piece -> piece.method_14935().method_14662(pos))) {
                return start;
            }
        }
        return null;
    }
}
