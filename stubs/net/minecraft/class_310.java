package net.minecraft;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientWorldEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/**
 * Stand-in for Minecraft's MinecraftClient (class_310): the client singleton. It joins the in-process server as its
 * player, keeps the client world, runs queued tasks, ticks and renders the open screen and the HUD (recording the
 * text drawn), and takes the keys, clicks and typing the launcher passes on. No window, GPU or audio.
 */
public class class_310 implements Executor {
    private static final class_9779 TICK_COUNTER = new class_9779() {
    };
    private static class_310 instance;

    public @Nullable class_638 field_1687;
    public final class_315 field_1690 = new class_315();
    public @Nullable class_746 field_1724;
    public @Nullable class_437 field_1755;
    public @Nullable class_239 field_1765;
    public final class_327 field_1772 = new class_327();
    public final class_757 field_1773 = new class_757();
    private final Consumer<String> out;
    private final class_1041 window = new class_1041();
    private final class_276 framebuffer = new class_276(class_1041.WIDTH, class_1041.HEIGHT);
    private final class_1144 soundManager;
    private final class_374 toastManager;
    private final class_1060 textureManager = new class_1060();
    private final class_1142 musicTracker = new class_1142();
    private final class_918 itemRenderer = new class_918();
    private final class_761 worldRenderer = new class_761();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private @Nullable class_3300 resourceManager;
    private @Nullable class_1132 server;
    private @Nullable class_634 networkHandler;
    private double mouseX = -1;
    private double mouseY = -1;
    private @Nullable class_437 drawnScreen;
    private List<String> screenText = List.of();
    private List<String> hudText = List.of();

    /** Makes the client; what it shows (sounds, toasts, the player's messages) is printed through {@code out}. */
    public class_310(Consumer<String> out) {
        this.out = out;
        this.soundManager = new class_1144(out);
        this.toastManager = new class_374(out);
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    // ── Connection ──

    /** Joins the server as the connection's player: a new client world and player, then JOIN. */
    public void connect(class_1132 server, class_3244 connection) {
        disconnect();
        this.server = server;
        networkHandler = new class_634(connection);
        connection.attachClient(ClientPlayNetworking.receiverIds());
        class_3222 serverPlayer = connection.field_14140;
        field_1687 = new class_638(this, networkHandler.registries());
        field_1724 = new class_746(field_1687, serverPlayer.name(), out);
        field_1724.setIdentity(serverPlayer.method_5628(), serverPlayer.method_5667());
        field_1687.method_8649(field_1724);
        ClientWorldEvents.AFTER_CLIENT_WORLD_CHANGE.invoker().afterWorldChange(this, field_1687);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(networkHandler, networkHandler::send, this);
    }

    /** Leaves the server: the screen closes, DISCONNECT fires, the world's chunks unload, the world is dropped. */
    public void disconnect() {
        if (networkHandler == null) {
            return;
        }
        method_1507(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(networkHandler, this);
        runTasks();
        for (class_2818 chunk : field_1687.chunks()) {
            ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(field_1687, chunk);
        }
        soundManager.stopAll();
        field_1687 = null;
        field_1724 = null;
        field_1765 = null;
        networkHandler = null;
        server = null;
    }

    // ── Ticking and rendering ──

    /** Queues a task for the client thread: it runs in the next client tick, after what the server sent. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                out.accept("[client] task failed: " + e);
            }
        }
    }

    /** One tick: what the server sent, tasks, the screen, the world (unless paused), sounds, END_CLIENT_TICK. */
    public void tick() {
        if (networkHandler != null && networkHandler.closed()) {
            disconnect();
        }
        if (networkHandler != null) {
            networkHandler.tick(this);
        }
        runTasks();
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        if (field_1687 != null && !method_1493()) {
            field_1687.tickWorld();
        }
        field_1765 = field_1724 == null ? null : crosshair(field_1724);
        soundManager.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** One frame: the world's renderers, the HUD, then the open screen; the text each draws is kept. */
    public void render() {
        class_332 context = new class_332(this);
        if (field_1687 != null && field_1724 != null) {
            field_1773.method_19418().update(field_1724);
            worldRenderer.render(this, field_1687, field_1773.method_19418().method_19326());
            if (!field_1690.field_1842) {
                HudRenderCallback.EVENT.invoker().onHudRender(context, TICK_COUNTER);
            }
        }
        hudText = context.takeText();
        if (field_1755 != null) {
            field_1755.method_25394(context, (int) mouseX, (int) mouseY, 0.0F);
        }
        screenText = context.takeText();
        drawnScreen = field_1755;
    }

    /** The block the player looks at within reach, found by stepping along the look from the eyes. */
    private static @Nullable class_3965 crosshair(class_746 player) {
        class_243 eye = player.method_33571();
        class_2338 last = class_2338.method_49637(eye.field_1352, eye.field_1351, eye.field_1350);
        for (double d = 0; d <= (player.method_7337() ? 5.0 : 4.5); d += 0.05) {
            class_243 at = eye.method_1019(player.method_5720().method_1021(d));
            class_2338 pos = class_2338.method_49637(at.field_1352, at.field_1351, at.field_1350);
            if (!pos.equals(last) && !player.method_37908().method_8320(pos).method_26215()) {
                class_2350 side = class_2350.field_11036;
                for (class_2350 face : class_2350.values()) {
                    side = pos.method_10093(face).equals(last) ? face : side;
                }
                return new class_3965(at, side, pos, false);
            }
            last = pos;
        }
        return null;
    }

    // ── Screens and input ──

    /** Closes the open screen (removed) and opens the new one at the GUI size; held key bindings are let go. */
    public void method_1507(@Nullable class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            class_304.unpressAll();
            screen.init(this, window.method_4486(), window.method_4502());
        }
    }

    /** A key or mouse button goes down or up: the open screen gets keyboard keys; with no screen, Esc opens the
     *  pause menu and key bindings are pressed. Releases always reach the bindings. */
    public void onKey(class_3675.class_306 key, int modifiers, boolean down) {
        int code = key.method_1444();
        boolean keyboard = key.type() == class_3675.class_307.field_1668;
        if (keyboard) {
            class_3675.setDown(code, down);
        }
        if (keyboard && field_1755 != null) {
            if (down) {
                field_1755.method_25404(code, 0, modifiers);
            } else {
                field_1755.method_16803(code, 0, modifiers);
            }
        } else if (keyboard && down && code == 256) {
            method_1507(new class_433(true));
        }
        if (!down || field_1755 == null) {
            class_304.onKey(key, down);
        }
    }

    /** A click at the GUI position (button 0 left, 1 right): the mouse moves there, presses and releases. */
    public void click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        if (field_1755 != null) {
            field_1755.method_16014(x, y);
            field_1755.method_25402(x, y, button);
        }
        if (field_1755 != null) {
            field_1755.method_25406(x, y, button);
        }
    }

    public void scroll(double amount) {
        if (field_1755 != null) {
            field_1755.method_25401(mouseX, mouseY, 0.0, amount);
        }
    }

    /** Types the characters into the open screen. */
    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (field_1755 != null) {
                field_1755.method_25400(c, 0);
            }
        }
    }

    /** The text the open screen drew in the last frame, top to bottom (none if it opened since). */
    public List<String> screenText() {
        return drawnScreen == field_1755 ? screenText : List.of();
    }

    /** The text the HUD drew in the last frame, top to bottom. */
    public List<String> hudText() {
        return hudText;
    }

    // ── What the game asks of the client ──

    public boolean method_1493() {
        return field_1755 != null && field_1755.method_25421();
    }

    public @Nullable class_634 method_1562() {
        return networkHandler;
    }

    public @Nullable class_1132 method_1576() {
        return server;
    }

    /** The entry of the remote server played on: none, the stand-in plays on its own server. */
    public @Nullable class_642 method_1558() {
        return null;
    }

    public class_1144 method_1483() {
        return soundManager;
    }

    public class_374 method_1566() {
        return toastManager;
    }

    public class_1060 method_1531() {
        return textureManager;
    }

    public class_1142 method_1538() {
        return musicTracker;
    }

    public class_918 method_1480() {
        return itemRenderer;
    }

    public class_1041 method_22683() {
        return window;
    }

    public class_276 method_1522() {
        return framebuffer;
    }

    /** The client's resources: every {@code assets/} folder on the classpath. */
    public class_3300 method_1478() {
        if (resourceManager == null) {
            resourceManager = new class_3300(class_3264.field_14188);
        }
        return resourceManager;
    }
}
