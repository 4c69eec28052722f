package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's ServerTickEvents: fired by the server at the end of each tick. */
public final class ServerTickEvents {
    public static final Event<EndTick> END_SERVER_TICK = new Event<>(e -> server -> e.listeners().forEach(l -> l.onEndTick(server)));

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
