/*
 * Splits a reload into load then apply, chaining apply straight after load with one profiler and
 * executor, where Fabric waits on a synchronizer and uses separate ones.
 */
package net.fabricmc.fabric.api.resource;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.class_3300;
import net.minecraft.class_3695;

/** Stand-in for Fabric API's SimpleResourceReloadListener: load the data, then apply it. */
public interface SimpleResourceReloadListener<T> extends IdentifiableResourceReloadListener {
    CompletableFuture<T> load(class_3300 manager, class_3695 profiler, Executor executor);

    CompletableFuture<Void> apply(T data, class_3300 manager, class_3695 profiler, Executor executor);

    @Override
    default CompletableFuture<Void> reload(class_3300 manager, class_3695 profiler, Executor executor) {
        return load(manager, profiler, executor).thenCompose(data -> apply(data, manager, profiler, executor));
    }
}
