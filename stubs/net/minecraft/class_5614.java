package net.minecraft;

/** Stand-in for Minecraft's BlockEntityRendererFactory (class_5614): makes the renderer of a block-entity type. */
@FunctionalInterface
public interface class_5614<T extends class_2586> {
    class_827<T> create(class_5615 context);

    /** What a renderer is made with. */
    final class class_5615 {
        private final class_327 textRenderer;

        public class_5615(class_327 textRenderer) {
            this.textRenderer = textRenderer;
        }

        public class_327 method_32143() {
            return textRenderer;
        }
    }
}
