/*
 * Lays out a centred panel with four volume sliders bound to ArcadeClientConfig fields, a mute
 * toggle, an ESC toggle and a done button, with row spacing fitted to the screen height. Each
 * slider change snaps to 5% steps, writes through its setter and recomputes ArcadeSoundSettings at
 * once. Each toggle flips its config flag and relabels both buttons. When the screen is removed
 * the config is saved and the settings recomputed again; drawing puts the panel, pulsing frame and
 * titles beneath the widgets.
 */
package com.example.client;

import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_3532;
import net.minecraft.class_357;

/** The settings screen the sound tuner opens: global/category sliders, the
 *  mute-all switch and the ESC behavior — persisted when the screen closes. */
@Environment(EnvType.CLIENT)
public class SoundTunerScreen extends CompatScreen {
    /**
     * Panel width and the full row pitch; in the two-column layout the pitch can shrink to 21.
     */
    private static final int PANEL_W = 230, ROW = 24;

    private int x0, y0, panelH;
    private NeonButton mute;
    private NeonButton esc;

    public SoundTunerScreen() {
        super(class_2561.method_43471("minigamesarcade.tuner.title"));
    }

    /** Getter/setter pair a slider is bound to. */
    @Environment(EnvType.CLIENT)
    private interface Setter { void set(float value); }
    @Environment(EnvType.CLIENT)
    private interface Getter { float get(); }

    @Environment(EnvType.CLIENT)
    private final class Slider extends class_357 {
        private final String key;
        private final Setter setter;

        Slider(int x, int y, int w, String key, Getter getter, Setter setter) {
            // The initial slider value is the getter's value clamped to 0..1.
            super(x, y, w, 20, class_2561.method_43473(),
                    class_3532.method_15363(getter.get(), 0.0F, 1.0F));
            this.key = key;
            this.setter = setter;
            // Called once here so the label exists before the first change.
            method_25346();
        }

        @Override
        protected void method_25346() {
            // A value of 0 shows the off text; 0.35 shows 35%.
            int pct = (int) Math.round(field_22753 * 100);
            class_2561 v = pct == 0 ? class_2561.method_43471("minigamesarcade.tuner.off")
                                   : class_2561.method_43470(pct + "%");
            method_25355(class_2561.method_43469(key, v));
        }

        @Override
        protected void method_25344() {
            // Snap to 5% steps for clean, readable values.
            float v = Math.round(field_22753 * 20) / 20.0F;
            setter.set(v);
            // Recomputing on every change applies the new level at once, not only when the screen
            // closes.
            ArcadeSoundSettings.recompute();
        }
    }

    @Override
    protected void method_25426() {
        int roomy = 212;
        // Two columns when the screen can't hold the tall single-column
        // stack, so neither the panel nor a button ever goes off-screen.
        boolean stacked = field_22790 >= roomy + 8;
        int rows = stacked ? 7 : 6;
        // The two-column layout has six rows, with the pitch clamped to 21..24: a 180-pixel screen
        // gives (180 - 52) / 6 = 21 and a 170-tall panel.
        int row = stacked ? ROW : class_3532.method_15340((field_22790 - 8 - 44) / rows, 21, ROW);
        panelH = 34 + row * rows + 10;
        x0 = (field_22789 - PANEL_W) / 2;
        // Math.max(4, ...) keeps the panel top on screen when the panel is taller than the window.
        y0 = Math.max(4, (field_22790 - panelH) / 2);
        int x = x0 + 10, w = PANEL_W - 20;
        int y = y0 + 30;

        method_37063(new Slider(x, y, w, "minigamesarcade.tuner.global",
                () -> ArcadeClientConfig.arcadeVolume, v -> ArcadeClientConfig.arcadeVolume = v));
        y += row;
        method_37063(new Slider(x, y, w, "minigamesarcade.tuner.sfx",
                () -> ArcadeClientConfig.sfxVolume, v -> ArcadeClientConfig.sfxVolume = v));
        y += row;
        method_37063(new Slider(x, y, w, "minigamesarcade.tuner.music",
                () -> ArcadeClientConfig.musicVolume, v -> ArcadeClientConfig.musicVolume = v));
        y += row;
        method_37063(new Slider(x, y, w, "minigamesarcade.tuner.attract",
                () -> ArcadeClientConfig.attractVolume, v -> ArcadeClientConfig.attractVolume = v));
        y += row;

        int half = (w - 6) / 2;
        mute = method_37063(new NeonButton(x, y, stacked ? w : half, 18,
                muteLabel(), 0xFFFF3EC8, () -> {
                    ArcadeClientConfig.muteAllMachines = !ArcadeClientConfig.muteAllMachines;
                    ArcadeSoundSettings.recompute();
                    labels();
                }));
        // Only the stacked layout moves down a row; otherwise the ESC button sits beside mute in
        // the same row.
        if (stacked) y += row;
        esc = method_37063(new NeonButton(stacked ? x : x + half + 6, y,
                stacked ? w : half, 18, escLabel(), 0xFF3EF0FF, () -> {
                    ArcadeClientConfig.escQuitsSessions = !ArcadeClientConfig.escQuitsSessions;
                    labels();
                }));
        y += row + 2;

        // The done button is half the inner width and centred; it closes the screen, which
        // triggers the save below.
        method_37063(new NeonButton(x + w / 4, y, w / 2, 18,
                class_2561.method_43471("gui.done"), 0xFF39FF6A, this::method_25419));
        labels();
    }

    private class_2561 muteLabel() {
        return class_2561.method_43471(ArcadeClientConfig.muteAllMachines
                ? "minigamesarcade.tuner.mute_on" : "minigamesarcade.tuner.mute_off");
    }

    private class_2561 escLabel() {
        return class_2561.method_43471(ArcadeClientConfig.escQuitsSessions
                ? "minigamesarcade.tuner.esc_on" : "minigamesarcade.tuner.esc_off");
    }

    /**
     * Both buttons must already exist, since the mute callback relabels both.
     */
    private void labels() {
        mute.method_25355(muteLabel());
        esc.method_25355(escLabel());
    }

    @Override
    public void method_25432() {
        // Saving before recomputing means the applied settings match what was written to disk.
        ArcadeClientConfig.save();
        ArcadeSoundSettings.recompute();
        super.method_25432();
    }

    @Override
    public boolean method_25421() { return false; }  // never pauses a singleplayer game

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long now = ArcadeFrame.now();
        g.fillGradient(x0, y0, x0 + PANEL_W, y0 + panelH, 0xF01A1630, 0xF00A0812);
        // The frame colour swings between cyan and pink on a sine of time, taking about 3.8
        // seconds per cycle.
        int frame = ArcadeFrame.lerpColor(0xFF3EF0FF, 0xFFFF3EC8,
                (float) (0.5 + 0.5 * Math.sin(now / 600.0)));
        g.outline(x0, y0, PANEL_W, panelH, frame);
        ArcadeFrame.neonTitle(g, field_22793, field_22785.getString(),
                field_22789 / 2F, y0 + 11, 1.0F, now);
        ArcadeFrame.scaledText(g, field_22793,
                class_2561.method_43471("minigamesarcade.tuner.subtitle").getString(),
                field_22789 / 2F, y0 + 20, 0.7F, 0xFF8A93A8, false);
        // The superclass draws last, so the widgets appear on top of the panel.
        super.extractRenderState(g, mouseX, mouseY, a);
    }
}
