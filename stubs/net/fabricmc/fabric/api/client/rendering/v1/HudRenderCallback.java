package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Stand-in for Fabric API's HudRenderCallback: draws over the game each frame, unless the HUD is hidden. */
@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT =
            new Event<>(e -> (context, tickCounter) -> e.listeners().forEach(l -> l.onHudRender(context, tickCounter)));

    void onHudRender(class_332 drawContext, class_9779 tickCounter);
}
