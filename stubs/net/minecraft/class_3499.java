package net.minecraft;

import org.jetbrains.annotations.Nullable;

/** Stand-in for Minecraft's StructureTemplate (class_3499): only its block-info record is used. */
public class class_3499 {
    /** Stand-in for StructureBlockInfo (class_3499$class_3501): a template block at a template-relative position. */
    public record class_3501(class_2338 comp_1341, class_2680 comp_1342, @Nullable class_2487 comp_1343) {
    }
}
