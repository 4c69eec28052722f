/*
 * Has no START_DATA_PACK_RELOAD or SYNC_DATA_PACK_CONTENTS event, though Fabric API offers both,
 * so only the end of a reload can be observed here.
 */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3300;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's ServerLifecycleEvents: server start/stop and data-pack reload. */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(e -> s -> e.listeners().forEach(l -> l.onServerStarting(s)));
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(e -> s -> e.listeners().forEach(l -> l.onServerStarted(s)));
    public static final Event<ServerStopping> SERVER_STOPPING = new Event<>(e -> s -> e.listeners().forEach(l -> l.onServerStopping(s)));
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(e -> s -> e.listeners().forEach(l -> l.onServerStopped(s)));
    public static final Event<EndDataPackReload> END_DATA_PACK_RELOAD =
            new Event<>(e -> (s, rm, ok) -> e.listeners().forEach(l -> l.endDataPackReload(s, rm, ok)));

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStarted {
        void onServerStarted(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopping {
        void onServerStopping(MinecraftServer server);
    }

    @FunctionalInterface
    public interface ServerStopped {
        void onServerStopped(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndDataPackReload {
        void endDataPackReload(MinecraftServer server, class_3300 resourceManager, boolean success);
    }
}
