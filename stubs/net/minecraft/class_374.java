package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's ToastManager (class_374): each toast shown is printed as a console line. */
public class class_374 {
    private final Consumer<String> out;

    public class_374(Consumer<String> out) {
        this.out = out;
    }

    /** Shows (or, for a toast already up, updates) the toast. */
    public void show(class_2561 title, class_2561 description) {
        out.accept("[toast] " + title.getString() + " | " + description.getString());
    }
}
