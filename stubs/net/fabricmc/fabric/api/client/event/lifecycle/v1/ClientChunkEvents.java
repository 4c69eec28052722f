/*
 * Offers only CHUNK_UNLOAD, while Fabric API also has a CHUNK_LOAD event.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

/** Stand-in for Fabric API's ClientChunkEvents: a chunk leaves the client world. */
public final class ClientChunkEvents {
    public static final Event<Unload> CHUNK_UNLOAD =
            new Event<>(e -> (world, chunk) -> e.listeners().forEach(l -> l.onChunkUnload(world, chunk)));

    private ClientChunkEvents() {
    }

    @FunctionalInterface
    public interface Unload {
        void onChunkUnload(class_638 world, class_2818 chunk);
    }
}
