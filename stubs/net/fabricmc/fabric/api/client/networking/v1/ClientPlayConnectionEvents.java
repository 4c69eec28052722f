/*
 * Offers only JOIN and DISCONNECT, while Fabric API also has an INIT event that fires before JOIN.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_310;
import net.minecraft.class_634;

/** Stand-in for Fabric API's ClientPlayConnectionEvents: the client's connection starts playing, or ends. */
public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN =
            new Event<>(e -> (handler, sender, client) -> e.listeners().forEach(l -> l.onPlayReady(handler, sender, client)));
    public static final Event<Disconnect> DISCONNECT =
            new Event<>(e -> (handler, client) -> e.listeners().forEach(l -> l.onPlayDisconnect(handler, client)));

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(class_634 handler, PacketSender sender, class_310 client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_634 handler, class_310 client);
    }
}
