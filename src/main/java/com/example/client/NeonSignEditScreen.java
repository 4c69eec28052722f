/*
 * Client screen that edits the sign at pos: two text fields capped at 16 characters, a palette row
 * that sets color, and done and cancel buttons. done() sends both sanitized lines and the color
 * index in one payload and closes; cancel closes without sending. The render method draws a
 * preview that reads the fields every frame. The swatch row layout is computed in both
 * method_25426 and the render method, so the two must change together.
 */
package com.example.client;

import com.example.block.NeonPalette;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.network.DecorNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_342;

/**
 * Edits a neon sign: two free text lines plus a color. The confirm payload
 * carries the change to the server.
 */
@Environment(EnvType.CLIENT)
public class NeonSignEditScreen extends CompatScreen {
    private static final int W = 220;
    private static final int H = 150;

    private final class_2338 pos;
    private final String initial1;
    private final String initial2;
    private int color;
    private class_342 line1;
    private class_342 line2;
    private int x0;
    private int y0;

    public NeonSignEditScreen(class_2338 pos, String line1, String line2, int color) {
        super(class_2561.method_43471("minigamesarcade.neon_sign.title"));
        this.pos = pos;
        this.initial1 = line1;
        this.initial2 = line2;
        // floorMod keeps any index, even a negative one, within 0..COUNT-1; -1 becomes COUNT-1.
        this.color = Math.floorMod(color, NeonPalette.COUNT);
    }

    @Override
    protected void method_25426() {
        this.x0 = this.field_22789 / 2 - W / 2;
        // Centred on screen, then pushed 10 pixels down.
        this.y0 = this.field_22790 / 2 - H / 2 + 10;

        line1 = new class_342(this.field_22793, x0 + 20, y0 + 52, 180, 14,
                class_2561.method_43471("minigamesarcade.neon_sign.line1"));
        line1.method_1880(16);
        line1.method_1852(initial1);
        line2 = new class_342(this.field_22793, x0 + 20, y0 + 70, 180, 14,
                class_2561.method_43471("minigamesarcade.neon_sign.line2"));
        line2.method_1880(16);
        line2.method_1852(initial2);
        method_37063(line1);
        method_37063(line2);
        method_48265(line1);

        // The palette row: lamp swatches plus the rainbow star.
        int sw = 20;
        int gap = 3;
        // Row width is COUNT*20 plus 3 per gap; the selection ring below repeats this sum.
        int total = NeonPalette.COUNT * sw + (NeonPalette.COUNT - 1) * gap;
        int sx = x0 + W / 2 - total / 2;
        for (int i = 0; i < NeonPalette.COUNT; i++) {
            final int idx = i;
            // Indexes past COLORS get a white accent and a star label instead of a swatch colour.
            int accent = i < NeonPalette.COLORS.length ? NeonPalette.COLORS[i] : 0xFFFFFFFF;
            String label = i < NeonPalette.COLORS.length ? "" : "\u2605";
            method_37063(new NeonButton(sx + i * (sw + gap), y0 + 92, sw, 14,
                    class_2561.method_43470(label), accent, () -> this.color = idx));
        }

        method_37063(new NeonButton(x0 + W / 2 - 84, y0 + 114, 80, 16,
                class_2561.method_43471("minigamesarcade.neon_sign.done"), 0xFF39FF6A, this::done));
        method_37063(new NeonButton(x0 + W / 2 + 4, y0 + 114, 80, 16,
                class_2561.method_43471("minigamesarcade.neon_sign.cancel"), 0xFFFF5252, this::method_25419));
    }

    private void done() {
        ClientPlayNetworking.send(new DecorNetworking.UpdateSignPayload(pos,
                NeonPalette.sanitize(line1.method_1882()),
                NeonPalette.sanitize(line2.method_1882()), color));
        method_25419();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Enter in the first field moves focus to the second; Enter anywhere else confirms.
        if ((key == 257 || key == 335)) { // enter / numpad enter
            if (method_25399() == line1) {
                method_25395(line2);
            } else {
                done();
            }
            return true;
        }
        return super.keyPressed(event);
    }

    private int previewColor(int index) {
        // Indexes from RAINBOW up animate with time, offset 0.15 per line so the two preview lines
        // differ in hue.
        if (color >= NeonPalette.RAINBOW) {
            return ArcadeFrame.rainbow(ArcadeFrame.now(), index * 0.15F);
        }
        return NeonPalette.COLORS[color];
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        ArcadeFrame.drawCabinet(g, this.field_22793, x0, y0, x0 + W, y0 + H - 10,
                this.field_22785.getString(), 0);

        // The live preview: two glowing lines on the glass strip.
        int px = x0 + 20;
        int py = y0 + 6;
        g.fill(px, py, px + W - 40, py + 40, 0xFF0A0614);
        g.outline(px, py, 180, 40, ArcadeFrame.withAlpha(previewColor(0), 128));
        // Falls back to the initial text while the fields are not yet built.
        String l1 = line1 == null ? initial1 : line1.method_1882();
        String l2 = line2 == null ? initial2 : line2.method_1882();
        ArcadeFrame.scaledText(g, this.field_22793, l1, px + 90f, py + 7, 1.2f, previewColor(0), true);
        ArcadeFrame.scaledText(g, this.field_22793, l2, px + 90f, py + 22, 1.2f, previewColor(1), true);

        // Widgets draw after the preview and before the ring, so the ring sits on top of the
        // swatches.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // Selection ring around the chosen swatch.
        int sw = 20;
        int gap = 3;
        int total = NeonPalette.COUNT * sw + (NeonPalette.COUNT - 1) * gap;
        // Shifts by the selected index; index 2 lands 46 pixels right of the row start.
        int sx = x0 + W / 2 - total / 2 + color * (sw + gap);
        g.outline(sx - 2, y0 + 90, sw + 4, 18, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
