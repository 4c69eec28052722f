package net.fabricmc.fabric.api.resource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_3695;

/** Stand-in for Fabric API's IdentifiableResourceReloadListener: a reload step known by its id. */
public interface IdentifiableResourceReloadListener {
    class_2960 getFabricId();

    /** Runs this listener over the given resources (the host's reload call). */
    CompletableFuture<Void> reload(class_3300 manager, class_3695 profiler, Executor executor);
}
