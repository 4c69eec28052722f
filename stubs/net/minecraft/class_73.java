package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for Minecraft's EmptyEntry (class_73): a weighted chance of nothing. */
public final class class_73 extends class_85 {
    private class_73(int weight) {
        super(weight);
    }

    public static class_85.class_86 method_401() {
        return new class_85.class_86(class_73::new);
    }

    @Override
    public void generateLoot(Consumer<class_1799> lootConsumer) {
    }
}
