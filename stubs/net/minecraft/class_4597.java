package net.minecraft;

/** Stand-in for Minecraft's VertexConsumerProvider (class_4597): a buffer per render layer. */
public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** The batching provider: its buffers discard what they get, so drawing the batch does nothing. */
    final class class_4598 implements class_4597 {
        @Override
        public class_4588 getBuffer(class_1921 layer) {
            return class_4588.DISCARD;
        }

        public void method_22993() {
        }
    }
}
