package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's StructureStart (class_3449): one generated structure and its pieces. */
public class class_3449 {
    private final class_3195 structure;
    private final List<class_3443> children;

    public class_3449(class_3195 structure, List<class_3443> children) {
        this.structure = structure;
        this.children = children;
    }

    public class_3195 getStructure() {
        return structure;
    }

    public List<class_3443> method_14963() {
        return children;
    }

    public boolean method_16657() {
        return !children.isEmpty();
    }
}
