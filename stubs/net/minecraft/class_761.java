package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;

/**
 * Stand-in for Minecraft's WorldRenderer (class_761): each frame, the block entities and entities that have a
 * renderer are drawn, relative to the camera, into buffers that discard what they get.
 */
public class class_761 {
    private final Map<class_2591<?>, class_827<?>> blockEntityRenderers = new HashMap<>();
    private final Map<class_1299<?>, class_897<?>> entityRenderers = new HashMap<>();
    private final class_4597.class_4598 buffers = new class_4597.class_4598();

    /** The stand-in has no light engine: every block is lit by full block and sky light. */
    public static int method_23794(class_1920 world, class_2338 pos) {
        return class_765.method_23687(15, 15);
    }

    @SuppressWarnings("unchecked")
    public void render(class_310 client, class_638 world, class_243 camera) {
        for (class_2586 be : world.blockEntities()) {
            class_5614<class_2586> factory = (class_5614<class_2586>) BlockEntityRendererRegistry.factories()
                    .get(be.method_11017());
            if (factory != null) {
                class_827<class_2586> renderer = (class_827<class_2586>) blockEntityRenderers.computeIfAbsent(
                        be.method_11017(), type -> factory.create(new class_5614.class_5615(client.field_1772)));
                class_2338 pos = be.method_11016();
                if (renderer.method_3563(be) || class_243.method_24953(pos).method_1022(camera) <= renderer.method_33893()) {
                    renderer.method_3569(be, 0.0F, at(pos.method_10263(), pos.method_10264(), pos.method_10260(), camera),
                            buffers, method_23794(world, pos), class_4608.field_21444);
                }
            }
        }
        for (class_1297 entity : world.entities()) {
            class_5617<class_1297> factory = (class_5617<class_1297>) EntityRendererRegistry.factories()
                    .get(entity.method_5864());
            if (factory != null) {
                class_897<class_1297> renderer = (class_897<class_1297>) entityRenderers.computeIfAbsent(
                        entity.method_5864(), type -> factory.create(new class_5617.class_5618(client.method_1480())));
                renderer.render(entity, 0.0F, at(entity.method_23317(), entity.method_23318(), entity.method_23321(), camera),
                        buffers, method_23794(world, entity.method_24515()));
            }
        }
        buffers.method_22993();
    }

    /** A matrix stack placed at the point, seen from the camera. */
    private static class_4587 at(double x, double y, double z, class_243 camera) {
        class_4587 matrices = new class_4587();
        matrices.method_46416((float) (x - camera.field_1352), (float) (y - camera.field_1351), (float) (z - camera.field_1350));
        return matrices;
    }
}
