/*
 * Gives the arcade shop screens one shared cabinet frame and a set of timed effects. The setup
 * override calls layout so the subclass sets sw and sh, then centres the bezel and panel block in
 * the window. Subclasses call status, shake, burst, confetti, queueChime and buzz from their
 * handlers; these only record timestamps, sparks or queued sounds. Each render frame plays due
 * chimes, then draws under one pushed pose so a shake offset moves everything: cabinet, flash and
 * grid, scissored contents, widgets, status line, sparks, CRT overlay and the panel.
 */
package com.example.client;

import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

/**
 * Shared frame for the arcade shop screens: CRT cabinet framing, an opening
 * flash, particle bursts, UI sounds, delayed chimes, a fading status line and
 * screen shake.
 */
@Environment(EnvType.CLIENT)
public abstract class ArcadeShopScreen extends CompatScreen {

    /**
     * Height kept free under the bezel for the panel; it is counted in the block height that init
     * centres.
     */
    protected static final int PANEL_H = 28;

    protected final class_2338 pos;
    protected final Random random = new Random();
    protected int x0, y0;   // origin of the framed screen (for particle anchoring)
    /**
     * Bezel width and height; layout must set both, because init reads them straight after calling
     * it.
     */
    protected int sw, sh;

    private final long openedMs = ArcadeFrame.now();
    private String status = "";
    private int statusColor = 0xFFE6ECFF;
    /**
     * -1 means no status has been set yet, and the render check on statusMs >= 0 then skips the
     * line.
     */
    private long statusMs = -1;   // status text (fades over ~2.6s)
    /**
     * Render shakes while now is before this time, so -1 means never.
     */
    private long shakeUntilMs = -1;

    @Environment(EnvType.CLIENT)
    private record Spark(float x, float y, float vx, float vy, long born, long life, int color) {}

    private final List<Spark> sparks = new ArrayList<>();
    /**
     * A long[] cannot hold a float, so the pitch is stored as its int bits and restored with
     * intBitsToFloat when played.
     */
    private final List<long[]> pendingSounds = new ArrayList<>(); // {ms, kind, pitch bits}

    protected ArcadeShopScreen(class_2561 title, class_2338 pos) {
        super(title);
        this.pos = pos;
    }

    /** Set sw and sh for the given window size. */
    protected abstract void layout(int width, int height);

    /** Draw the screen interior (scissored to the bezel). */
    protected abstract void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY);

    /** Draw the panel under the bezel at panelY. */
    protected abstract void drawPanel(GuiGraphicsExtractor g, long now, int panelY);

    /** React to a shop result. */
    public abstract void onResult(ShopNetworking.ShopResultPayload result);

    @Override
    protected void method_25426() {
        layout(field_22789, field_22790);
        // 28 above the bezel for the title, then the bezel, the panel and a 6 gap; e.g. window 240
        // high with sh 150 gives 212, so y0 = max(4, 120 - 106) + 28 = 42.
        int totalH = 28 + sh + PANEL_H + 6;
        x0 = field_22789 / 2 - sw / 2;
        y0 = Math.max(4, field_22790 / 2 - totalH / 2) + 22 + 6;
    }

    /** Show a fading status line. */
    protected void status(String text, int color) {
        this.status = text;
        this.statusColor = color;
        this.statusMs = ArcadeFrame.now();
    }

    protected void shake() {
        this.shakeUntilMs = ArcadeFrame.now() + 180;
    }

    protected void burst(float x, float y, int count, int color, float speed) {
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            float v = speed * (0.4f + random.nextFloat());
            // Velocity is in pixels per ms, since render multiplies it by the age in ms;
            // subtracting speed * 0.6 tips sparks upward before the gravity term pulls them down,
            // and each lives 450 to 799 ms.
            sparks.add(new Spark(x, y, (float) Math.cos(a) * v,
                    (float) Math.sin(a) * v - speed * 0.6f, now,
                    450 + random.nextInt(350), color));
        }
    }

    protected void confetti(int count) {
        for (int i = 0; i < count; i++) {
            float x = x0 + random.nextFloat() * sw;
            // One slow spark per piece, at a random x across the bezel near its top, in a random
            // hue.
            burst(x, y0 + 4, 1, ArcadeFrame.hsv(random.nextFloat(), 0.8f, 1f), 0.08f);
        }
    }

    protected void ui(class_3414 sound, float pitch, float volume) {
        field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    /** Play a chime after delayMs; kind 0 picks one sound, any other kind another. */
    protected void queueChime(long delayMs, int kind, float pitch) {
        pendingSounds.add(new long[]{ArcadeFrame.now() + delayMs, kind, Float.floatToIntBits(pitch)});
    }

    protected void buzz() {
        ui(class_3417.field_14624.comp_349(), 0.6f, 0.8f);
        ui(class_3417.field_18310.comp_349(), 0.5f, 0.5f);
        // Besides the two sounds, buzz starts a 180 ms shake.
        shake();
    }

    /** Status chip: bobbing icon + text in an accent frame. */
    protected void chip(GuiGraphicsExtractor g, int x, int y, int w, class_1799 icon,
            String text, int color, long now) {
        class_327 font = this.field_22793;
        g.fillGradient(x, y, x + w, y + 20, 0xF0141428, 0xF0080810);
        g.outline(x, y, w, 20, ArcadeFrame.withAlpha(color, 0xC0));
        // Adding x to the phase puts chips at different x out of step.
        float bob = (float) Math.sin(now / 300.0 + x) * 1f;
        ArcadeFrame.itemIcon(g, icon, x + 3, y + 2 + bob, 16f);
        ArcadeFrame.glowText(g, font, text, x + 22, y + 6, color, 64);
    }

    @Override
    public void method_25393() {
        super.method_25393();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // pending chimes
        Iterator<long[]> it = pendingSounds.iterator();
        while (it.hasNext()) {
            long[] s = it.next();
            // A chime plays on the first frame at or after its due time and is then removed
            // through the iterator.
            if (now >= s[0]) {
                float pitch = Float.intBitsToFloat((int) s[2]);
                // Kind 0 picks the first sound; every other kind picks the second.
                ui(s[1] == 0 ? class_3417.field_18311.comp_349() : class_3417.field_14793.comp_349(),
                        pitch, 0.6f);
                it.remove();
            }
        }
        boolean shaking = now < shakeUntilMs;
        // Pushed before any drawing so the shake offset reaches everything up to the popMatrix at
        // the end.
        g.pose().pushMatrix();
        if (shaking) {
            // Random offset of up to 1.5 px sideways and 1 px vertically, new each frame.
            g.pose().translate((random.nextFloat() - 0.5f) * 3f, (random.nextFloat() - 0.5f) * 2f);
        }

        int x1 = x0 + sw, y1 = y0 + sh;
        ArcadeFrame.drawCabinet(g, this.field_22793, x0, y0, x1, y1, this.field_22785.getString(), 28);
        // opening flash + grid
        long sinceOpen = now - openedMs;
        if (sinceOpen < 260) {
            // The band grows from the middle as its alpha falls from 96 to 0; at 130 ms p is 0.5,
            // so the band is half of sh and alpha is 48.
            float p = sinceOpen / 260f;
            int bandH = (int) (sh * p);
            g.fill(x0, y0 + sh / 2 - bandH / 2, x1, y0 + sh / 2 + bandH / 2,
                    ArcadeFrame.withAlpha(0xFFFFFF, (int) (96 * (1f - p))));
        }
        for (int gx = x0 + 10; gx < x1; gx += 10) g.fill(gx, y0, gx + 1, y1, 0x083EF0FF);
        for (int gy = y0 + 10; gy < y1; gy += 10) g.fill(x0, gy, x1, gy + 1, 0x083EF0FF);

        // clipped interior
        g.enableScissor(x0, y0, x1, y1);
        drawContents(g, now, mouseX, mouseY);
        g.disableScissor();

        // Widgets are drawn after the clipped contents so they sit on top of them.
        super.extractRenderState(g, mouseX, mouseY, partialTick); // widgets
        if (statusMs >= 0 && now - statusMs < 2600) {
            float p = (now - statusMs) / 2600f;
            // pop goes from 0 to 1 over the first 120 ms, so the text scale grows from 0.6 to 1.
            float pop = Math.min(1f, (now - statusMs) / 120f);
            // Fully opaque for the first 75% (1950 ms), then a linear fade; at 2275 ms p is 0.875
            // and alpha is 127.
            int alpha = (int) (255 * Math.min(1f, (1f - p) * 4f));
            float s = 0.6f + 0.4f * pop;   // quick pop-in
            ArcadeFrame.scaledText(g, this.field_22793, status, x0 + sw / 2f, y1 - 12,
                    s, ArcadeFrame.withAlpha(statusColor, alpha), true);
        }

        // particles
        Iterator<Spark> pit = sparks.iterator();
        while (pit.hasNext()) {
            Spark sp = pit.next();
            long age = now - sp.born();
            if (age > sp.life()) {
                pit.remove();
                continue;
            }
            float t = age;
            float px = sp.x() + sp.vx() * t;
            // Gravity adds 0.00018 * t * t, which is 45 px down at 500 ms.
            float py = sp.y() + sp.vy() * t + 0.00018f * t * t;
            // Alpha falls linearly from 255 at birth to 0 at the end of the spark's life.
            int alpha = (int) (255 * (1f - (float) age / sp.life()));
            g.fill((int) px, (int) py, (int) px + 2, (int) py + 2,
                    ArcadeFrame.withAlpha(sp.color(), alpha));
        }

        // The CRT overlay covers the status line and sparks too; the panel is drawn after it,
        // below the bezel.
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);
        drawPanel(g, now, y1 + 6);
        g.pose().popMatrix();
    }

    @Override
    public void method_25419() {
        // The click plays before super closes the screen.
        ui(class_3417.field_18311.comp_349(), 0.8f, 0.4f);
        super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
