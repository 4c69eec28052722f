/*
 * Registers the four dance lane key bindings and the handlers for the dance machine's network
 * payloads, turns key events into lane numbers, and plays note sounds. Open, started and result
 * payloads go to the open DanceScreen, while step effects are written straight into the machine's
 * block entity. Every handler runs on the client thread through execute. Until register has run,
 * LANE_KEYS holds nulls, so lane falls back to the movement binds alone.
 */
package com.example.client;

import com.example.arcade.DanceChart;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.client.compat.KeyEvent;
import com.example.network.DanceNetworking;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3675;
import net.minecraft.class_6880;

import org.lwjgl.glfw.GLFW;

/**
 * Client half of the dance machine: the four lane keys, the play screen, live judgement feedback,
 * and the note sounds. The machine's instrument roster is mapped to vanilla sounds here.
 */
@Environment(EnvType.CLIENT)
public final class ClientDance {
    static final String CATEGORY = "key.category.minigamesarcade.arcade";
    /** Left, Down, Up, Right. */
    public static final class_304[] LANE_KEYS = new class_304[4];

    /** Instrument name -> vanilla sound to play client-side while you dance. */
    private static final Map<String, class_6880<class_3414>> VOICES = Map.ofEntries(
            Map.entry("harp", class_3417.field_15114),
            Map.entry("basedrum", class_3417.field_15047),
            Map.entry("snare", class_3417.field_14708),
            Map.entry("hat", class_3417.field_15204),
            Map.entry("bass", class_3417.field_14624),
            Map.entry("flute", class_3417.field_14989),
            Map.entry("bell", class_3417.field_14793),
            Map.entry("guitar", class_3417.field_14903),
            Map.entry("chime", class_3417.field_14725),
            Map.entry("xylophone", class_3417.field_14776),
            Map.entry("iron_xylophone", class_3417.field_18308),
            Map.entry("cow_bell", class_3417.field_18309),
            Map.entry("didgeridoo", class_3417.field_18310),
            Map.entry("bit", class_3417.field_18311),
            Map.entry("banjo", class_3417.field_18312),
            Map.entry("pling", class_3417.field_14622));

    private ClientDance() {}

    public static void register() {
        // Binds default to the arrow keys but stay rebindable in Controls.
        String[] names = {"left", "down", "up", "right"};
        // Parallel to names: index i is the lane number, so 0 is left and 3 is right, matching
        // LANE_KEYS.
        int[] keys = {GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_RIGHT};
        for (int i = 0; i < 4; i++) {
            LANE_KEYS[i] = KeyBindingHelper.registerKeyBinding(new class_304(
                    "key.minigamesarcade.dance_" + names[i], class_3675.class_307.field_1668, keys[i], CATEGORY));
        }

        // A busy DanceScreen keeps the open request from replacing it. Any other screen, including
        // a DanceScreen that is not busy, is swapped for a new DanceScreen built from the payload.
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.OpenPayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            var current = ctx.client().field_1755;
            if (!(current instanceof DanceScreen screen && screen.busy())) {
                ctx.client().method_1507(new DanceScreen(payload));
            }
        }));
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.StartedPayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            // Counts as handled only when a DanceScreen is open and its onStarted returns true.
            boolean handled = ctx.client().field_1755 instanceof DanceScreen screen && screen.onStarted(payload);
            // A refused start (ok false) needs no reply. Only an accepted start that nothing took
            // sends an abort carrying the same position and token.
            if (!handled && payload.ok()) {
                // song start acked but no screen took it: release the server's lock rather than strand it
                ClientPlayNetworking.send(new DanceNetworking.AbortPayload(payload.pos(), payload.token()));
            }
        }));
        // Results that arrive while no DanceScreen is open are dropped.
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.ResultPayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            if (ctx.client().field_1755 instanceof DanceScreen screen) screen.onResult(payload);
        }));
        ClientPlayNetworking.registerGlobalReceiver(DanceNetworking.StepFxPayload.TYPE, (payload, ctx) -> ctx.client().execute(() -> {
            var mc = ctx.client();
            // Steps are ignored when there is no world or when the world's check on the position
            // fails.
            if (mc.field_1687 == null || !mc.field_1687.method_8477(payload.pos())) return;
            var be = mc.field_1687.method_8321(payload.pos());
            if (be instanceof DanceMachineBlockEntity dm) {
                long now = ArcadeFrame.now();
                // The lane is clamped to 0..3 before indexing panelMs, so a bad lane of 7 lights
                // panel 3 and -2 lights panel 0 instead of throwing.
                dm.panelMs[Math.max(0, Math.min(3, payload.lane()))] = now;
                dm.liveScore = payload.score();
                dm.liveCombo = payload.combo();
                dm.liveLife = payload.life();
                // A negative judge means this step carries no judgement, so the previous judgement
                // and its timestamp stay on display.
                if (payload.judge() >= 0) {
                    dm.liveJudge = payload.judge();
                    dm.liveJudgeMs = now;
                }
            }
        }));
    }

    /** Which lane key this input event hits, or -1 - lane keys being preferred where they collide. */
    public static int lane(KeyEvent event) {
        // The lane bindings are checked before the movement binds, so a key bound to both resolves
        // to its lane binding. The null check covers calls made before register.
        for (int i = 0; i < 4; i++) {
            if (LANE_KEYS[i] != null && LANE_KEYS[i].method_1417(event.key(), event.scancode())) return i;
        }
        // Movement binds double as lanes so the very obvious mapping works too (WASD).
        var options = class_310.method_1551().field_1690;
        // Four movement binds are tried in a fixed order as a fallback, mapping to lanes 0, 1, 2
        // and 3.
        if (options.field_1913.method_1417(event.key(), event.scancode())) return 0;
        if (options.field_1881.method_1417(event.key(), event.scancode())) return 1;
        if (options.field_1894.method_1417(event.key(), event.scancode())) return 2;
        if (options.field_1849.method_1417(event.key(), event.scancode())) return 3;
        return -1;
    }

    /**
     * An instrument name missing from VOICES falls back to the harp sound. DanceChart.pitch
     * converts the note's pitch index before it is passed to the sound instance.
     */
    public static void voice(String instrument, int pitch, float volume) {
        var sound = VOICES.getOrDefault(instrument, class_3417.field_15114);
        class_310.method_1551().method_1483().method_4873(new class_1109(
                sound.comp_349().method_14833(), class_3419.field_15247, volume, DanceChart.pitch(pitch),
                class_1113.method_43221(), false, 0, class_1113.class_1114.field_5478,
                0, 0, 0, true));
    }
}
