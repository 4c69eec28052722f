package net.minecraft;

/** Stand-in for Minecraft's ItemActionResult (class_9062): the outcome of using an item on a block. */
public enum class_9062 {
    field_47728, field_47729, field_47730, field_47731, field_47732, field_47733;

    /** Success, consume or partial consume: the use happened. */
    public boolean isAccepted() {
        return ordinal() <= 2;
    }

    /** The matching ActionResult; the two pass kinds both map to PASS. */
    public class_1269 toActionResult() {
        return switch (this) {
            case field_47728 -> class_1269.field_5812;
            case field_47729 -> class_1269.field_21466;
            case field_47730 -> class_1269.field_21467;
            case field_47733 -> class_1269.field_5814;
            default -> class_1269.field_5811;
        };
    }
}
