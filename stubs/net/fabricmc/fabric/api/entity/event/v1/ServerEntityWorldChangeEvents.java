package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Stand-in for Fabric API's ServerEntityWorldChangeEvents (the stand-in has one world, so it never fires). */
public final class ServerEntityWorldChangeEvents {
    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_WORLD =
            new Event<>(e -> (player, origin, destination) -> e.listeners().forEach(l -> l.afterChangeWorld(player, origin, destination)));

    private ServerEntityWorldChangeEvents() {
    }

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeWorld(class_3222 player, class_3218 origin, class_3218 destination);
    }
}
