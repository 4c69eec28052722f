/*
 * Unlike the game's display, keeps no icon, background, position or toast flags.
 */
package net.minecraft;

/** Stand-in for Minecraft's AdvancementDisplay (class_185): what the advancement screen shows. */
public final class class_185 {
    private final class_2561 title;
    private final class_2561 description;
    private final class_189 frame;
    private final boolean hidden;

    public class_185(class_2561 title, class_2561 description, class_189 frame, boolean hidden) {
        this.title = title;
        this.description = description;
        this.frame = frame;
        this.hidden = hidden;
    }

    public class_2561 method_811() {
        return title;
    }

    public class_2561 method_817() {
        return description;
    }

    public class_189 method_815() {
        return frame;
    }

    public boolean method_824() {
        return hidden;
    }
}
