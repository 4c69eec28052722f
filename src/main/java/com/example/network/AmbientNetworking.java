/*
 * Keeps clients in step with a per-world set of muted ambient machines held in
 * AmbientMuteSavedData, whose entries are packed block positions. A sneaking, empty-handed
 * main-hand click on a toggleable block flips the entry for the machine's primary position on the
 * server. The single change is broadcast to every player in that world and confirmed with an
 * action-bar message and a sound. Players receive the whole set on joining, changing world or
 * respawning. Breaking a machine block drops nearby entries whose position no longer holds a
 * primary machine.
 */
package com.example.network;

import com.example.arcade.AmbientMusic;
import com.example.arcade.AmbientMuteSavedData;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3965;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public final class AmbientNetworking {
        private AmbientNetworking() {
        }

        private static class_2960 id(String p) {
                return class_2960.method_60655("minigamesarcade", p);
        }

        /**
         * List codec used by MutedPayload; each long is a block position in the packed form
         * produced by method_10063 and read back by method_10092 below.
         */
        private static final class_9139<class_9129, List<Long>> LONGS = class_9135.field_48551.method_56433(
                        class_9135.method_58000(4096)).method_56430();

        /** The whole mute set. */
        public record MutedPayload(List<Long> muted) implements class_8710 {
                public static final class_8710.class_9154<MutedPayload> TYPE = new class_8710.class_9154<>(id("ambient_muted"));
                public static final class_9139<class_9129, MutedPayload> CODEC = class_9139
                                .method_56434(LONGS, MutedPayload::muted, MutedPayload::new);

                @Override
                public class_8710.class_9154<? extends class_8710> method_56479() {
                        return TYPE;
                }
        }

        /** One machine flipped. */
        public record TogglePayload(class_2338 pos, boolean muted) implements class_8710 {
                public static final class_8710.class_9154<TogglePayload> TYPE = new class_8710.class_9154<>(id("ambient_toggle"));
                /**
                 * Carries the primary position rather than the clicked one, because broadcast
                 * builds it from the primary.
                 */
                public static final class_9139<class_9129, TogglePayload> CODEC = class_9139.method_56435(
                                class_2338.field_48404, TogglePayload::pos,
                                class_9135.field_48547, TogglePayload::muted, TogglePayload::new);

                @Override
                public class_8710.class_9154<? extends class_8710> method_56479() {
                        return TYPE;
                }
        }

        public static void register() {
                PayloadTypeRegistry.playS2C().register(MutedPayload.TYPE, MutedPayload.CODEC);
                PayloadTypeRegistry.playS2C().register(TogglePayload.TYPE, TogglePayload.CODEC);

                // joins, world changes, respawns
                ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sendAll(handler.field_14140));
                // The mute data is fetched per world, so a player who changes world needs the set
                // of the new world, not the one sent at login.
                ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((p, from, to) -> sendAll(p));
                // A respawn can also place the player in another world, so the set is sent again
                // then.
                ServerPlayerEvents.AFTER_RESPAWN.register((old, np, alive) -> sendAll(np));

                // onUse runs for block uses on both sides and returns a pass result for anything
                // outside its gesture, so normal use continues.
                UseBlockCallback.EVENT.register(AmbientNetworking::onUse);

                // keep the persisted set clean of dead machines
                PlayerBlockBreakEvents.AFTER.register((level, p, pos, state, be) -> {
                        // Only broken machine states in server worlds trigger a prune.
                        if (level instanceof class_3218 sw && AmbientMusic.isMachine(state))
                                prune(sw, pos);
                });
        }

        private static void sendAll(class_3222 p) {
                // The full list is sent each time, not a difference; a player not in a server
                // world receives nothing.
                if (p.method_37908() instanceof class_3218 sw)
                        ServerPlayNetworking.send(p, new MutedPayload(AmbientMuteSavedData.get(sw).list()));
        }

        private static class_1269 onUse(class_1657 player, class_1937 level, class_1268 hand, class_3965 hit) {
                // The callback is invoked per hand; handling only the main hand means the off-hand
                // call never toggles.
                if (hand != class_1268.field_5808)
                        return class_1269.field_5811;
                // sneaking with both hands empty
                if (player.method_7325() || !player.method_21823()
                                || !player.method_6047().method_7960() || !player.method_6079().method_7960())
                        return class_1269.field_5811;
                class_2338 clicked = hit.method_17777();
                class_2680 state = level.method_8320(clicked);
                // Blocks that AmbientMusic.toggleable rejects pass through to their normal use.
                if (!AmbientMusic.toggleable(state))
                        return class_1269.field_5811;
                // only the server changes the mute state
                if (!(level instanceof class_3218 sw) || !(player instanceof class_3222 sp))
                        return class_1269.field_5812;
                // On the server, a player failing the method_7294 check gets a pass result and
                // nothing changes.
                if (!sp.method_7294())
                        return class_1269.field_5811;

                // Clicks on different blocks that AmbientMusic.primary maps to the same position
                // share one mute entry, keyed by that position's packed long.
                class_2338 primary = AmbientMusic.primary(state, clicked);
                AmbientMuteSavedData data = AmbientMuteSavedData.get(sw);
                // The new state is the opposite of the stored one, so a muted machine becomes
                // unmuted and vice versa.
                boolean mute = !data.isMuted(primary.method_10063());
                // Players are told only when set returns true; the message and sound below follow
                // either way.
                if (data.set(primary.method_10063(), mute))
                        broadcast(sw, primary, mute);

                // The true flag shows the text on the action bar instead of chat; both the key and
                // the colour follow the new state.
                sp.method_7353(class_2561.method_43471(mute ? "minigamesarcade.ambient.off" : "minigamesarcade.ambient.on")
                                .method_27692(mute ? class_124.field_1080 : class_124.field_1075), true);
                // A null player means no nearby listener is skipped, the clicker included; volume
                // is 0.35, and pitch is 0.8 when muting and 1.3 when unmuting.
                sw.method_8396(null, clicked, class_3417.field_15015.comp_349(), class_3419.field_15245,
                                0.35f, mute ? 0.8f : 1.3f);
                return class_1269.field_5812;
        }

        private static void broadcast(class_3218 sw, class_2338 primary, boolean muted) {
                // Only players in this world get the payload; players elsewhere receive the
                // current set through sendAll when they enter it.
                TogglePayload payload = new TogglePayload(primary.method_10062(), muted);
                for (class_3222 sp : sw.method_18456())
                        ServerPlayNetworking.send(sp, payload);
        }

        private static void prune(class_3218 sw, class_2338 near) {
                AmbientMuteSavedData data = AmbientMuteSavedData.get(sw);
                // Nothing to scan when no machine is muted.
                if (data.raw().isEmpty())
                        return;
                // Removals are gathered first and applied after the loop, so the collection from
                // data.raw() is not changed while it is being iterated.
                List<Long> gone = new ArrayList<>();
                for (long packed : data.raw()) {
                        class_2338 p = class_2338.method_10092(packed);
                        // An entry is dropped when it is within 6 of the broken block by
                        // method_19455, passes the method_8477 check, and no longer holds a
                        // primary machine. The radius lets a break clear an entry stored at a
                        // nearby position, since the primary can differ from the clicked block.
                        if (p.method_19455(near) <= 6 && sw.method_8477(p)
                                        && !AmbientMusic.isPrimary(sw.method_8320(p), p))
                                gone.add(packed);
                }
                for (long packed : gone) {
                        // Each dropped entry is set to unmuted and broadcast as its own payload.
                        data.set(packed, false);
                        broadcast(sw, class_2338.method_10092(packed), false);
                }
        }
}
