package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's ClientPlayerEntity (class_746): the client's own player; its messages are printed. */
public class class_746 extends class_742 {
    private final Consumer<String> out;

    public class_746(class_638 world, String name, Consumer<String> out) {
        super(world, name);
        this.out = out;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        out.accept("[" + (overlay ? "actionbar " : "chat ") + name() + "] " + message.getString());
    }
}
