package net.minecraft;

/** Stand-in for Minecraft's CriterionProgress (class_178): whether one criterion is obtained. */
public final class class_178 {
    private boolean obtained;

    public boolean method_784() {
        return obtained;
    }

    /** Marks the criterion obtained; false when it already was. */
    public boolean obtain() {
        boolean was = obtained;
        obtained = true;
        return !was;
    }
}
