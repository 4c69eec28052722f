package net.minecraft;

/** Stand-in for Minecraft's ActionResult (class_1269): the outcome of using a block, item or entity. */
public enum class_1269 {
    field_5812, field_21466, field_21467, field_5811, field_5814;

    /** Success, consume or partial consume: the action happened. */
    public boolean method_23665() {
        return this == field_5812 || this == field_21466 || this == field_21467;
    }
}
