package net.minecraft;

import java.util.UUID;

/** Stand-in for Minecraft's PlayerListEntry (class_640): a player on the server's list. */
public class class_640 {
    private final UUID uuid;

    public class_640(UUID uuid) {
        this.uuid = uuid;
    }

    /** Players play offline here: everyone wears the default skin of their uuid. */
    public class_8685 method_52810() {
        return class_1068.method_4648(uuid);
    }
}
