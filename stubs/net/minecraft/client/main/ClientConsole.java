package net.minecraft.client.main;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_437;

/**
 * Stand-in launcher's client side: the client joins the in-process server as its first player, ticks and renders a
 * frame after each server tick, and the console gets the player's keyboard and mouse on the open screen.
 */
public final class ClientConsole {
    /**
     * Names map to GLFW key codes, as in InputUtil, but only the keys listed here exist: names
     * InputUtil knows, such as the keypad digits, caps lock or F13 to F25, give "no key" here.
     */
    private static final Map<String, Integer> KEYS = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) {
            KEYS.put(String.valueOf(c), (int) Character.toUpperCase(c));
        }
        for (char c = '0'; c <= '9'; c++) {
            KEYS.put(String.valueOf(c), (int) c);
        }
        for (int i = 1; i <= 12; i++) {
            KEYS.put("f" + i, 289 + i);
        }
        for (String pair : ("space=32 apostrophe=39 comma=44 minus=45 period=46 slash=47 semicolon=59 equal=61 "
                + "left.bracket=91 backslash=92 right.bracket=93 grave.accent=96 escape=256 enter=257 tab=258 backspace=259 "
                + "insert=260 delete=261 right=262 left=263 down=264 up=265 page.up=266 page.down=267 home=268 end=269 "
                + "keypad.enter=335 left.shift=340 left.control=341 left.alt=342 right.shift=344 right.control=345 "
                + "right.alt=346").split(" ")) {
            KEYS.put(pair.substring(0, pair.indexOf('=')), Integer.parseInt(pair.substring(pair.indexOf('=') + 1)));
        }
    }

    private ClientConsole() {
    }

    /**
     * Makes the client of this session (after {@code ServerConsole.install}, before the entrypoints): it joins each
     * server the console starts, ticks after the server, and prints what the player would see or hear.
     */
    public static void install(Console console) {
        class_304.clearAll();
        class_3675.releaseAll();
        KeyBindingHelper.clearAll();
        ClientPlayNetworking.clearAll();
        class_310 client = new class_310(console::println);
        ServerConsole.onClientJoin(player -> client.connect(ServerConsole.server(), player.field_13987));
        Console.ticker(() -> {
            client.tick();
            client.render();
        });
        Console.onStopped(client::disconnect);
        Console.Command serverUse = Console.command("use");
        Console.command("use", (a, c) -> {
            class_2338 pos = new class_2338(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
            // The hit is always the block's center, on the side ServerConsole.side picks and never
            // inside the block, whereas Minecraft's client takes the exact point and face its
            // crosshair ray hits; the server's own use command then runs as well.
            client.field_1724.use(new class_3965(class_243.method_24953(pos), ServerConsole.side(client.field_1724, pos), pos,
                    false));
            serverUse.run(a, c);
        });
        Console.Command serverUseItem = Console.command("useitem");
        Console.command("useitem", (a, c) -> {
            client.field_1724.use(null);
            serverUseItem.run(a, c);
        });
        Console.command("key", (a, c) -> {
            String[] parts = a[0].split("\\+");
            int modifiers = 0;
            for (int i = 0; i < parts.length - 1; i++) {
                modifiers |= switch (parts[i]) {
                    case "shift" -> 1;
                    case "ctrl", "control" -> 2;
                    case "alt" -> 4;
                    default -> throw new IllegalArgumentException("no modifier " + parts[i]);
                };
            }
            class_3675.class_306 key = key(parts[parts.length - 1]);
            String mode = a.length > 1 ? a[1] : "press";
            if (!mode.equals("up")) {
                client.onKey(key, modifiers, true);
            }
            if (!mode.equals("down")) {
                client.onKey(key, modifiers, false);
            }
        });
        Console.command("esc", (a, c) -> {
            client.onKey(key("escape"), 0, true);
            client.onKey(key("escape"), 0, false);
        });
        Console.command("type", (a, c) -> client.type(String.join(" ", a)));
        Console.command("click", (a, c) -> client.click(Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                a.length > 2 ? List.of("left", "right", "middle").indexOf(a[2]) : 0));
        Console.command("scroll", (a, c) -> client.scroll(Double.parseDouble(a[0])));
        Console.command("screen", (a, c) -> {
            class_437 screen = client.field_1755;
            c.println("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
            client.screenText().forEach(line -> c.println("[screen]   " + line));
            for (class_364 child : screen == null ? List.<class_364>of() : screen.method_25396()) {
                if (child instanceof class_339 w && w.field_22764) {
                    int[] r = w.drawnAt();
                    c.println("[widget] " + r[0] + " " + r[1] + " " + r[2] + " " + r[3] + " " + w.method_25369().getString()
                            + (w.field_22763 ? "" : " (inactive)"));
                }
            }
            client.hudText().forEach(line -> c.println("[hud] " + line));
        });
    }

    /** A GLFW key by its name (as in the game's key names: a, 1, space, enter, left.shift, ...) or a mouse button. */
    private static class_3675.class_306 key(String name) {
        Integer code = KEYS.get(name);
        if (code != null) {
            return new class_3675.class_306(class_3675.class_307.field_1668, code);
        }
        int button = List.of("mouse.left", "mouse.right", "mouse.middle").indexOf(name);
        if (button < 0) {
            throw new IllegalArgumentException("no key " + name);
        }
        return new class_3675.class_306(class_3675.class_307.field_1672, button);
    }
}
