package net.minecraft;

/** Stand-in for Minecraft's EntityRendererFactory (class_5617): makes the renderer of an entity type. */
@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5618 context);

    /** What a renderer is made with. */
    final class class_5618 {
        private final class_918 itemRenderer;

        public class_5618(class_918 itemRenderer) {
            this.itemRenderer = itemRenderer;
        }

        public class_918 itemRenderer() {
            return itemRenderer;
        }
    }
}
