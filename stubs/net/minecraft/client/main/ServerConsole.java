package net.minecraft.client.main;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1132;
import net.minecraft.class_1269;
import net.minecraft.class_1293;
import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_5151;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Stand-in launcher's server side: runs the integrated server over {@code <gameDir>/world} and adds the console
 * commands that stand in for the player's hands on the server: items, clicks, look, sneaking, chat, other players.
 */
public final class ServerConsole {
    private static final String FIRST_PLAYER = "Player";

    private static Path worldDir;
    private static Console console;
    private static class_1132 server;
    private static final List<String> online = new ArrayList<>();
    private static String current;
    private static Consumer<class_3222> clientJoin;

    private ServerConsole() {
    }

    /**
     * Loads the game's own blocks and items (their registration), resets what an earlier session left in this
     * process and hooks the server into the launcher.
     */
    public static void install(Path gameDir) {
        for (Class<?> c : List.of(class_2246.class, class_1802.class, class_9334.class, class_3417.class)) {
            try {
                MethodHandles.lookup().ensureInitialized(c);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        Event.clearAll();
        PayloadTypeRegistry.clearAll();
        ServerPlayNetworking.clearAll();
        ResourceManagerHelper.clearAll();
        worldDir = gameDir.resolve("world");
        clientJoin = p -> { };
        online.clear();
        online.add(FIRST_PLAYER);
        current = FIRST_PLAYER;
        Console.onStarted(c -> {
            console = c;
            startServer();
        });
        Console.onStopped(() -> server.stop());
        Console.ticker(() -> server.tick());
        registerCommands();
    }

    /** Runs for the first player as it joins, before JOIN fires: the client attaches to its connection here. */
    public static void onClientJoin(Consumer<class_3222> hook) {
        clientJoin = hook;
    }

    public static class_1132 server() {
        return server;
    }

    /** The player the console acts as. */
    public static class_3222 player() {
        return server.method_3760().getPlayer(current);
    }

    private static void startServer() {
        server = new class_1132(worldDir, console::println);
        server.start();
        for (String name : online) {
            server.join(name, h -> {
                if (name.equals(FIRST_PLAYER)) {
                    clientJoin.accept(h.field_14140);
                }
            });
        }
    }

    // ── Commands ──

    private static void registerCommands() {
        Console.command("give", (a, c) -> {
            class_1799 stack = new class_1799(item(a[0]), a.length > 1 ? Integer.parseInt(a[1]) : 1);
            c.println("[give] " + stack.method_7947() + " x " + a[0]);
            player().method_31548().method_7394(stack);
            if (!stack.method_7960()) {
                player().method_7328(stack, false);
            }
        });
        Console.command("hold", (a, c) -> {
            int slot = Integer.parseInt(a[0]);
            if (slot < 0 || slot > 8) {
                throw new IllegalArgumentException("hotbar slots are 0-8");
            }
            player().method_31548().field_7545 = slot;
        });
        // Shift-click in the inventory screen: an item worn in an armor slot moves there when that slot is free.
        Console.command("shiftclick", (a, c) -> {
            class_3222 p = player();
            class_1799 stack = p.method_31548().method_5438(Integer.parseInt(a[0]));
            // Unlike the game's inventory screen, a stack that is not wearable, or whose armor
            // slot is taken, stays where it is here. The game would move it between the hotbar and
            // the main inventory.
            if (stack.method_7909() instanceof class_5151 worn && p.method_6118(worn.method_7685()).method_7960()) {
                p.method_5673(worn.method_7685(), stack.split(1));
            }
        });
        Console.command("place", (a, c) -> {
            class_3222 p = player();
            class_1799 stack = find(p, item(a[0]));
            if (stack == null) {
                c.println("[place] no " + a[0] + " in the inventory");
                return;
            }
            if (a.length > 4) {
                p.method_36456(direction(a[4]).method_10144());
            }
            c.println("[place] " + (p.canReach(pos(a, 1)) ? name(p.place(stack, pos(a, 1))) : "out of reach"));
        });
        Console.command("use", (a, c) -> {
            class_3222 p = player();
            class_2338 pos = pos(a, 0);
            if (!p.canReach(pos)) {
                c.println("[use] out of reach");
                return;
            }
            class_2350 side = side(p, pos);
            class_243 at = class_243.method_24953(pos).method_1031(side.method_10148() * 0.5, side.getOffsetY() * 0.5,
                    side.method_10165() * 0.5);
            c.println("[use] " + name(p.use(new class_3965(at, side, pos, false))));
        });
        Console.command("attack", (a, c) -> c.println("[attack] " + (!player().canReach(pos(a, 0)) ? "out of reach"
                : name(player().attackBlock(pos(a, 0), side(player(), pos(a, 0)))))));
        Console.command("break", (a, c) -> c.println("[break] " + (!player().canReach(pos(a, 0)) ? "out of reach"
                : player().breakBlock(pos(a, 0), side(player(), pos(a, 0))) ? "broken" : "not broken")));
        Console.command("useitem", (a, c) -> c.println("[useitem] " + name(player().use(null))));
        Console.command("release", (a, c) -> {
            c.tick(a.length > 0 ? Integer.parseInt(a[0]) : 0);
            player().method_6075();
        });
        Console.command("look", (a, c) -> lookAt(player(), new class_243(Double.parseDouble(a[0]),
                Double.parseDouble(a[1]), Double.parseDouble(a[2]))));
        Console.command("tp", (a, c) -> player().method_5814(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                Double.parseDouble(a[2])));
        Console.command("sneak", (a, c) -> player().method_5660(a[0].equals("on")));
        Console.command("creative", (a, c) -> player().setCreative(a[0].equals("on")));
        Console.command("op", (a, c) -> server.method_3760().ops().add(a[0]));
        Console.command("as", (a, c) -> {
            if (server.method_3760().getPlayer(a[0]) == null) {
                online.add(a[0]);
                server.join(a[0], h -> { });
            }
            current = a[0];
        });
        Console.command("chat", (a, c) -> {
            String text = String.join(" ", a);
            class_3222 p = player();
            if (text.startsWith("/")) {
                server.method_3734().method_44252(p.getCommandSource(), text);
            } else {
                server.method_3760().method_43514(class_2561.method_43470("<" + p.name() + "> " + text), false);
            }
        });
        Console.command("inv", (a, c) -> {
            class_3222 p = player();
            c.println(String.format(Locale.ROOT, "[inv] %s at %.2f %.2f %.2f%s", p.name(), p.method_23317(), p.method_23318(),
                    p.method_23321(), p.method_5765() ? " riding " + p.method_5854().method_5864() : ""));
            c.println("[inv] " + p.name() + " holds slot " + p.method_31548().field_7545
                    + (p.method_7337() ? ", creative" : "") + (p.method_6115() ? ", using " + p.method_6048() + " ticks" : ""));
            for (int i = 0; i < p.method_31548().method_5439(); i++) {
                class_1799 s = p.method_31548().method_5438(i);
                if (!s.method_7960()) {
                    c.println("[inv] " + i + ": " + s.method_7947() + " x " + class_7923.field_41178.method_10221(s.method_7909())
                            + " \"" + s.method_7964().getString() + "\"");
                    class_9290 lore = s.method_57824(class_9334.field_49632);
                    if (lore != null) {
                        lore.lines().forEach(line -> c.println("[inv]    " + line.getString()));
                    }
                }
            }
            for (class_1293 effect : p.getStatusEffects()) {
                c.println("[inv] effect " + effect);
            }
        });
        Console.command("save", (a, c) -> {
            server.save();
            c.println("[server] saved");
        });
        Console.command("restart", (a, c) -> {
            server.stop();
            c.println("[server] restarting");
            startServer();
        });
    }

    // ── Helpers ──

    private static String name(class_1269 result) {
        return result == class_1269.field_5812 ? "SUCCESS" : result == class_1269.field_21466 ? "CONSUME"
                : result == class_1269.field_21467 ? "CONSUME_PARTIAL" : result == class_1269.field_5811 ? "PASS" : "FAIL";
    }

    private static class_1792 item(String id) {
        return class_7923.field_41178.method_17966(class_2960.method_60654(id))
                .orElseThrow(() -> new IllegalArgumentException("no item " + id));
    }

    private static class_2338 pos(String[] a, int from) {
        return new class_2338(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static class_2350 direction(String name) {
        for (class_2350 d : class_2350.values()) {
            if (d.method_15434().equals(name.toLowerCase(Locale.ROOT))) {
                return d;
            }
        }
        throw new IllegalArgumentException("no direction " + name);
    }

    /** The direction closest to the vector. */
    private static class_2350 facing(class_243 v) {
        class_2350 best = class_2350.field_11036;
        double bestDot = Double.NEGATIVE_INFINITY;
        for (class_2350 d : class_2350.values()) {
            double dot = d.method_10148() * v.field_1352 + d.getOffsetY() * v.field_1351 + d.method_10165() * v.field_1350;
            if (dot > bestDot) {
                best = d;
                bestDot = dot;
            }
        }
        return best;
    }

    /** The face of the block the player (on either side) sees. */
    static class_2350 side(class_1297 p, class_2338 pos) {
        return facing(p.method_33571().method_1020(class_243.method_24953(pos)));
    }

    private static void lookAt(class_3222 p, class_243 target) {
        class_243 d = target.method_1020(p.method_33571());
        p.method_36456((float) Math.toDegrees(Math.atan2(d.field_1350, d.field_1352)) - 90.0f);
        p.method_36457((float) -Math.toDegrees(Math.atan2(d.field_1351, Math.hypot(d.field_1352, d.field_1350))));
        p.method_5847(p.method_36454());
    }

    /** The stack of the item the player would pick: the held one, else the first in the inventory (creative: a new one). */
    private static class_1799 find(class_3222 p, class_1792 item) {
        if (p.method_6047().method_31574(item)) {
            return p.method_6047();
        }
        for (int i = 0; i < p.method_31548().method_5439(); i++) {
            if (p.method_31548().method_5438(i).method_31574(item)) {
                return p.method_31548().method_5438(i);
            }
        }
        return p.method_7337() ? new class_1799(item) : null;
    }
}
