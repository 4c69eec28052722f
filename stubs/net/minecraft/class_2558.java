package net.minecraft;

/** Stand-in for Minecraft's ClickEvent (class_2558): what clicking a piece of chat does. */
public record class_2558(class_2559 action, String value) {
    public class_2558 {
        java.util.Objects.requireNonNull(action);
    }

    /** Stand-in for ClickEvent.Action (class_2559). */
    public enum class_2559 {
        field_11750
    }
}
