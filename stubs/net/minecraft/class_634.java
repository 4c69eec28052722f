package net.minecraft;

import org.jetbrains.annotations.Nullable;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): the client's end of its player's connection to the
 * in-process server. Payloads cross as bytes encoded with their registered codecs, both ways.
 */
public class class_634 {
    private final class_3244 connection;

    public class_634(class_3244 connection) {
        this.connection = connection;
    }

    /** Encodes the payload; the server handles it at the start of its next tick. */
    public void send(class_8710 payload) {
        connection.receive(payload.method_56479(), PayloadTypeRegistry.playC2S().encode(payload, registries()));
    }

    /** Handles what the server sent: payloads go to their receivers, the rest updates the player and the world. */
    public void tick(class_310 client) {
        for (Object message : connection.drainToClient()) {
            if (message instanceof class_3244.Payload p) {
                ClientPlayNetworking.dispatch(p.id(), p.bytes(), client);
            } else if (message instanceof class_3244.PlayerSync sync) {
                client.field_1724.applySync(sync);
            } else {
                client.field_1687.applySync(message);
            }
        }
    }

    /** Whether the server has let the player go (it stopped). */
    public boolean closed() {
        return connection.field_14140.method_14239();
    }

    public class_3222 serverPlayer() {
        return connection.field_14140;
    }

    public class_5455 registries() {
        return connection.field_14140.field_13995.method_30611();
    }

    /**
     * Builds a new entry from the server's player each call; Minecraft returns its stored list
     * entry.
     */
    public @Nullable class_640 method_2874(String profileName) {
        class_3222 player = connection.field_14140.field_13995.method_3760().getPlayer(profileName);
        return player == null ? null : new class_640(player.method_5667());
    }
}
