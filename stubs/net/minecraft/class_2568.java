package net.minecraft;

/** Stand-in for Minecraft's HoverEvent (class_2568): what hovering a piece of chat shows. */
public final class class_2568 {
    private final class_5247<?> action;
    private final Object contents;

    public <T> class_2568(class_5247<T> action, T contents) {
        this.action = action;
        this.contents = contents;
    }

    /** The contents when the action is the given one, else null. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(class_5247<T> action) {
        return this.action == action ? (T) contents : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2568 e && e.action == action && e.contents.equals(contents);
    }

    @Override
    public int hashCode() {
        return contents.hashCode();
    }

    /** Stand-in for HoverEvent.Action (class_5247). */
    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
