package net.minecraft;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for Minecraft's Uuids (class_4844). */
public final class class_4844 {
    public static final class_9139<ByteBuf, UUID> field_48453 = class_9139.method_56437(
            (buf, uuid) -> buf.writeLong(uuid.getMostSignificantBits()).writeLong(uuid.getLeastSignificantBits()),
            buf -> new UUID(buf.readLong(), buf.readLong()));

    private class_4844() {
    }

    /** The name-based UUID an offline-mode server gives a player name. */
    public static UUID method_43344(String nickname) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + nickname).getBytes(StandardCharsets.UTF_8));
    }
}
