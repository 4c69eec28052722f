package net.minecraft;

import java.util.function.IntFunction;

/** Stand-in for Minecraft's LeafEntry (class_85): a pool entry with a weight. */
public abstract class class_85 extends class_79 {
    private final int weight;

    protected class_85(int weight) {
        this.weight = weight;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    /** Stand-in for LeafEntry.Builder (class_85$class_86): builds the entry with the weight set on it. */
    public static class class_86 extends class_79.class_80 {
        private final IntFunction<class_85> factory;
        private int weight = 1;

        public class_86(IntFunction<class_85> factory) {
            this.factory = factory;
        }

        public class_86 method_437(int weight) {
            this.weight = weight;
            return this;
        }

        @Override
        public class_79 build() {
            return factory.apply(weight);
        }
    }
}
