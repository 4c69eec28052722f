package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_638;

/** Stand-in for Fabric API's ClientWorldEvents: the client has a new world. */
public final class ClientWorldEvents {
    public static final Event<AfterClientWorldChange> AFTER_CLIENT_WORLD_CHANGE =
            new Event<>(e -> (client, world) -> e.listeners().forEach(l -> l.afterWorldChange(client, world)));

    private ClientWorldEvents() {
    }

    @FunctionalInterface
    public interface AfterClientWorldChange {
        void afterWorldChange(class_310 client, class_638 world);
    }
}
