package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;

import net.minecraft.class_1297;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Stand-in for Fabric API's PlayerLookup: every other player of a world tracks every entity in it. */
public final class PlayerLookup {
    private PlayerLookup() {
    }

    public static Collection<class_3222> tracking(class_1297 entity) {
        return ((class_3218) entity.method_37908()).method_18456().stream().filter(p -> p != entity).toList();
    }
}
