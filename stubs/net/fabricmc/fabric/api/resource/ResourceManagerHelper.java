package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_2960;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3695;
import net.minecraft.class_7225;

/** Stand-in for Fabric API's ResourceManagerHelper: the reload listeners of one resource type. */
public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new EnumMap<>(class_3264.class);

    private final List<Function<class_7225.class_7874, IdentifiableResourceReloadListener>> factories = new ArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    /** The id is the listener's own ({@code getFabricId}); each reload builds it anew with the registries. */
    public void registerReloadListener(class_2960 id, Function<class_7225.class_7874, IdentifiableResourceReloadListener> listenerFactory) {
        factories.add(listenerFactory);
    }

    /** Runs every registered listener over the resources, in registration order, on the calling thread. */
    public void reload(class_3300 manager, class_7225.class_7874 registries) {
        for (Function<class_7225.class_7874, IdentifiableResourceReloadListener> factory : List.copyOf(factories)) {
            factory.apply(registries).reload(manager, class_3695.NONE, Runnable::run).join();
        }
    }

    /** Forgets every listener (a new session in the same process starts clean). */
    public static void clearAll() {
        HELPERS.clear();
    }
}
