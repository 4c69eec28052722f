/*
 * Offers only JOIN and DISCONNECT, while Fabric API also has an INIT event that fires before JOIN.
 */
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's ServerPlayConnectionEvents: a player's connection starts playing, or ends. */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN =
            new Event<>(e -> (handler, sender, server) -> e.listeners().forEach(l -> l.onPlayReady(handler, sender, server)));
    public static final Event<Disconnect> DISCONNECT =
            new Event<>(e -> (handler, server) -> e.listeners().forEach(l -> l.onPlayDisconnect(handler, server)));

    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_3244 handler, MinecraftServer server);
    }
}
