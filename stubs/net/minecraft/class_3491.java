package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's StructureProcessor (class_3491): rewrites template blocks as they are placed. */
public abstract class class_3491 {
    /** Returns the block to place, or null to place none; by default the current block unchanged. */
    public class_3499.@Nullable class_3501 method_15110(class_4538 world, class_2338 pos, class_2338 pivot,
            class_3499.class_3501 originalBlockInfo, class_3499.class_3501 currentBlockInfo, class_3492 data) {
        return currentBlockInfo;
    }

    protected abstract class_3828<?> method_16772();
}
