package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's DefaultSkinHelper (class_1068): the default skin a player's uuid picks. */
public final class class_1068 {
    private static final String[] SKINS = {"alex", "ari", "efe", "kai", "makena", "noor", "steve", "sunny", "zuri"};

    private class_1068() {
    }

    public static class_8685 method_4648(UUID uuid) {
        String skin = SKINS[Math.floorMod(uuid.hashCode(), SKINS.length)];
        return new class_8685(class_2960.method_60656("textures/entity/player/wide/" + skin + ".png"));
    }
}
