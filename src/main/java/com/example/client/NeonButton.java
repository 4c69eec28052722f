/*
 * Clickable neon tile drawn entirely in draw(), keyed on the active flag field_22763 and hover
 * from method_25367. The fields hoverSinceMs, pressedAtMs and wasHot persist between frames to run
 * the hover pulse, the hover sound and the press flash. A click stamps pressedAtMs, then runs the
 * supplied action, and the next 200 ms of frames fade a white flash. An optional tag supplier is
 * read every frame and right-aligned, and the label shrinks to leave room for it.
 */
package com.example.client;

import com.example.client.compat.GuiGraphicsExtractor;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1144;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_4264;
import net.minecraft.class_6382;

/**
 * A flat, smoked-acrylic tile button with a neon border that flares brighter
 * with a "ready" pulse on hover, accent-colored fill, a one-beat press flash,
 * and a press chime.
 */
@Environment(EnvType.CLIENT)
public class NeonButton extends class_4264 {
    private final Runnable action;
    private final int accent;
    /**
     * Empty by default, which draw() treats as no tag, giving the label the full width.
     */
    private Supplier<String> tag = () -> "";
    /**
     * Reset on each new hover so the pulse phase starts over.
     */
    private long hoverSinceMs;
    /**
     * -1 means never pressed, and draw() skips the flash then.
     */
    private long pressedAtMs = -1L;
    /**
     * Previous frame's hot state, used to catch the moment hovering begins.
     */
    private boolean wasHot;

    public NeonButton(int x, int y, int width, int height, class_2561 message, int accent, Runnable action) {
        super(x, y, width, height, message);
        this.accent = accent;
        this.action = action;
    }

    /** Adds a small right-aligned stat readout (e.g. a live ticket cost). */
    public NeonButton tag(Supplier<String> tag) {
        this.tag = tag;
        // Returns this so it can be chained onto the constructor.
        return this;
    }

    /** Stamp the press flash before the action runs. */
    @Override
    public void method_25306() {
        this.pressedAtMs = ArcadeFrame.now();
        this.action.run();
    }

    @Override
    public void method_25354(class_1144 soundManager) {
        // Layers two sounds at different pitches and volumes in place of the inherited press
        // sound.
        soundManager.method_4873(class_1109.method_4757(class_3417.field_18311.comp_349(), 1.6F, 0.7F));
        soundManager.method_4873(class_1109.method_4757(class_3417.field_15015.comp_349(), 1.5F, 0.2F));
    }

    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        GuiGraphicsExtractor g = GuiGraphicsExtractor.of(context); draw(g); g.flushFills();
    }

    private void draw(GuiGraphicsExtractor g) {
        long now = ArcadeFrame.now();
        // Only active buttons count as hot, so disabled ones never pulse or play the hover sound.
        boolean hot = this.field_22763 && this.method_25367();
        // Rising edge only: the hover sound plays once per hover, not every frame.
        if (hot && !wasHot) {
            hoverSinceMs = now;
            class_310.method_1551().method_1483()
                    .method_4873(class_1109.method_4757(class_3417.field_15204.comp_349(), 1.9F, 0.15F));
        }
        wasHot = hot;

        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();
        int col = this.field_22763 ? accent : 0xFF4A4A5A;
        // Pulse runs 0..1 and starts at 0.5; its period is 2π*130, about 817 ms.
        float pulse = hot ? 0.5F + 0.5F * (float) Math.sin((now - hoverSinceMs) / 130.0) : 0F;

        // Diffusion glow — the "ready" pulse on the focused tile.
        if (this.field_22763) {
            int glow = hot ? (int) (50 + 70 * pulse) : 22;
            // Three outlines with alpha glow/i from outer to inner: at full pulse glow is 120,
            // giving 40, 60 and 120.
            for (int i = 3; i >= 1; i--) {
                g.outline(x - i, y - i, w + 2 * i, h + 2 * i, ArcadeFrame.withAlpha(col, glow / i));
            }
        }
        // Body: vertical gradient turns the glass into a tile catching light.
        g.fillGradient(x, y, x + w, y + h,
                this.field_22763 ? 0xFF161624 : 0xFF0E0E12, 0xFF07070B);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                ArcadeFrame.withAlpha(col, hot ? (int) (40 + 40 * pulse) : (this.field_22763 ? 18 : 6)));
        // Glass highlight rim along the top.
        g.fill(x + 1, y + 1, x + w - 1, y + 2, ArcadeFrame.withAlpha(0xFFFFFF, hot ? 80 : 24));
        // Crisp neon border.
        g.outline(x, y, w, h, ArcadeFrame.withAlpha(col, this.field_22763 ? 255 : 144));
        // Press flash: a quick white wipe under the fading alpha.
        long sincePress = now - pressedAtMs;
        if (pressedAtMs >= 0 && sincePress < 200) {
            // Alpha falls linearly from 160 to 0 over 200 ms; at 100 ms it is 80.
            g.fill(x, y, x + w, y + h, ArcadeFrame.withAlpha(0xFFFFFF, (int) (160 * (1F - sincePress / 200F))));
        }

        class_327 font = class_310.method_1551().field_1772;
        String text = this.method_25369().getString();
        int ty = y + (h - 8) / 2;
        int tx = x + 10;
        // Shrink-to-fit leaves room for a right-side tag (cost).
        String tagText = tag.get();
        // Leaves the 10-pixel left inset, 3 on the right, and the tag at 0.75 scale plus a 4-pixel
        // gap.
        float avail = w - 13 - (tagText.isEmpty() ? 0 : font.method_1727(tagText) * 0.75f + 4);
        int textW = font.method_1727(text);
        // Never below half size, and max(1, textW) guards empty text: a 60-pixel label in 40
        // pixels gets 0.667.
        float fit = textW > avail ? Math.max(0.5f, avail / Math.max(1, textW)) : 1f;
        if (hot) {
            g.text(font, ">", x + 3 + (int) (pulse * 2F), ty, col, true);
        }
        g.pose().pushMatrix();
        // When shrunk, the top is recomputed so the scaled 8-pixel glyphs stay centred on the
        // button.
        g.pose().translate(tx, fit < 1f ? y + h / 2f - 4f * fit : ty);
        g.pose().scale(fit, fit);
        if (hot) {
            ArcadeFrame.glowText(g, font, text, 0, 0, 0xFFFFFFFF, 64);
        } else {
            int tcol = this.field_22763 ? ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.45F) : 0xFF6A6A7A;
            g.text(font, text, 0, 0, tcol, true);
        }
        g.pose().popMatrix();
        if (!tagText.isEmpty()) {
            g.pose().pushMatrix();
            // Right-aligns the tag with a 5-pixel margin using its 0.75-scaled width.
            g.pose().translate(x + w - 5 - font.method_1727(tagText) * 0.75f, ty + 1.5f);
            g.pose().scale(0.75f, 0.75f);
            g.text(font, tagText, 0, 0,
                    this.field_22763 ? ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.25F) : 0xFF5A5A6A, true);
            g.pose().popMatrix();
        }
    }

    @Override
    protected void method_47399(class_6382 output) {
        this.method_37021(output);
    }
}
