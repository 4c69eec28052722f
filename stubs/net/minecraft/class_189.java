package net.minecraft;

/** Stand-in for Minecraft's AdvancementFrame (class_189): task, goal or challenge, by its JSON name. */
public enum class_189 {
    field_1254("task"),
    field_1249("goal"),
    field_1250("challenge");

    private final String id;

    class_189(String id) {
        this.id = id;
    }

    /** The frame named in an advancement file ({@code "task"} when unknown, as the game defaults). */
    public static class_189 byId(String id) {
        for (class_189 frame : values()) {
            if (frame.id.equals(id)) {
                return frame;
            }
        }
        return field_1254;
    }
}
