package com.example.client;

import com.example.arcade.PhotoFrames;
import com.example.client.compat.Pixels;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1011;
import net.minecraft.class_310;
import net.minecraft.class_318;

/**
 * Takes the photo for the booth: grab the framebuffer, cut a centred square out
 * of it, scale it down to 128x128 and convert it to map palette ids.
 *
 * <h3>The dithering</h3>
 * Plain nearest-colour mapping into the map palette turns gradients into flat
 * bands. Diffusing the per-pixel rounding error to its neighbours keeps the
 * <em>average</em> colour of every area intact.
 *
 * <h3>Timing</h3>
 * {@link #capture} only arms the capture and hides the HUD; the framebuffer is
 * read on {@code END_CLIENT_TICK} a couple of ticks later, so the hidden HUD is
 * no longer in the frame. A failed read hands {@code null} to the callback and
 * still restores the HUD.
 */
@Environment(EnvType.CLIENT)
public final class PhotoCapture {

    /**
     * Side of the square output in pixels; a finished photo holds 128 * 128 = 16384 palette ids.
     */
    private static final int N = 128;

    /** How many ticks to let the HUD vanish before reading the frame back. */
    private static final int WAIT_TICKS = 2;

    /**
     * Non-null exactly while a capture is in flight; busy() reports this.
     */
    private static Consumer<byte[]> pending;
    private static int wait;
    /**
     * Set once the frame has been read and finish is queued through mc.execute, so ticks in
     * between do not read a second time.
     */
    private static boolean reading;
    // Whether this class hid the HUD and therefore has to show it again.
    private static boolean hidHud;

    private static byte[] paletteIds;
    private static int[] paletteRgb;

    private PhotoCapture() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PhotoCapture::tick);
    }

    /** Whether a capture is in flight. */
    public static boolean busy() {
        return pending != null;
    }

    /**
     * Starts one capture. The callback receives the 16384 palette ids, or
     * {@code null} if reading the framebuffer failed.
     */
    public static void capture(class_310 mc, Consumer<byte[]> done) {
        // A second request while one is in flight is dropped, and its callback never runs.
        if (pending != null) return; // one at a time
        pending = done;
        wait = WAIT_TICKS;
        reading = false;
        // Recorded only when the HUD was visible, so a HUD the player had already hidden stays
        // hidden afterwards.
        hidHud = !mc.field_1690.field_1842;
        if (hidHud) mc.field_1690.field_1842 = true;
    }

    private static void tick(class_310 mc) {
        if (pending == null || reading) return;
        // With WAIT_TICKS = 2, the first tick after capture brings wait to 1 and returns; the
        // second brings it to 0 and reads.
        if (--wait > 0) return;
        reading = true;
        try {
            class_1011 image = class_318.method_1663(mc.method_1522());
            mc.execute(() -> finish(mc, image));
        } catch (RuntimeException e) {
            // A capture that throws must not leave the capture pending forever.
            finish(mc, null);
        }
    }

    private static void finish(class_310 mc, class_1011 image) {
        // pending is cleared before the callback runs, so the callback may start the next capture
        // straight away.
        Consumer<byte[]> done = pending;
        pending = null;
        reading = false;
        byte[] px = null;
        if (image != null) {
            try {
                px = quantise(downscale(image));
            } finally {
                // The image is closed even when downscale or quantise throws.
                image.close();
            }
        }
        // Restore the HUD before handing the result on.
        if (hidHud && mc.field_1690.field_1842) mc.field_1690.field_1842 = false;
        hidHud = false;
        if (done != null) done.accept(px);
    }

    // ------------------------------------------------------------- downscale --

    /**
     * Cuts a centred square (85% of the shorter side) out of the framebuffer
     * and resamples it to 128x128 as plain ARGB, slightly brightened.
     */
    @SuppressWarnings("deprecation")
    static int[] downscale(class_1011 img) {
        int w = img.method_4307();
        int h = img.method_4323();
        // The fraction is kept within 0.2..1. For example, at 1920x1080 the side is round(1080 *
        // 0.85) = 918, so x0 = 501 and y0 = 81.
        int side = Math.max(1, Math.round(Math.min(w, h) * Math.max(0.2f, Math.min(1f, 0.85f))));
        int x0 = (w - side) / 2;
        int y0 = (h - side) / 2;
        float cell = side / (float) N; // source footprint of one output pixel
        // Supersample when the source is much bigger than the target; a single
        // centre sample per output pixel produces moiré.
        int samples = Math.max(1, Math.min(4, (int) cell));
        float bright = 1.12f;

        int[] out = new int[N * N];
        for (int oy = 0; oy < N; oy++) {
            for (int ox = 0; ox < N; ox++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int sy = 0; sy < samples; sy++) {
                    for (int sx = 0; sx < samples; sx++) {
                        // Samples sit at cell fractions (s + 0.5) / samples, e.g. 0.125, 0.375,
                        // 0.625 and 0.875 for 4.
                        int x = x0 + (int) ((ox + (sx + 0.5f) / samples) * cell);
                        int y = y0 + (int) ((oy + (sy + 0.5f) / samples) * cell);
                        // The min clamps keep truncated sample positions inside the image at the
                        // right and bottom edges.
                        int c = Pixels.get(img, Math.min(w - 1, x), Math.min(h - 1, y));
                        r += c >> 16 & 255;
                        g += c >> 8 & 255;
                        b += c & 255;
                        n++;
                    }
                }
                // Brightening can overshoot, so it is capped: an average of 240 * 1.12 = 268.8
                // becomes 255.
                int rr = Math.min(255, Math.round(r / (float) n * bright));
                int gg = Math.min(255, Math.round(g / (float) n * bright));
                int bb = Math.min(255, Math.round(b / (float) n * bright));
                out[oy * N + ox] = 0xFF000000 | (rr << 16) | (gg << 8) | bb;
            }
        }
        return out;
    }

    // -------------------------------------------------------------- quantise --

    /** The palette ids a photo is allowed to use: every valid id from 4 up. */
    private static void buildPalette() {
        // Built once, on the first quantise, then cached for every later photo.
        if (paletteIds != null) return;
        List<Integer> ids = new ArrayList<>();
        // Ids below 4 are never offered to a photo.
        for (int i = 4; i < 256; i++) {
            if (PhotoFrames.valid((byte) i)) ids.add(i);
        }
        paletteIds = new byte[ids.size()];
        paletteRgb = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            // Unbox, then narrow: ids 128..255 become negative bytes that keep the same low 8
            // bits.
            paletteIds[i] = (byte) (int) ids.get(i);
            paletteRgb[i] = PhotoFrames.argb(paletteIds[i]);
        }
    }

    /**
     * Floyd–Steinberg dither into the usable map colours.
     *
     * The palette entry is picked with a weighted RGB distance (green counts
     * most, red least), which follows human vision more closely than an
     * unweighted one. It only selects an entry; the colour itself comes from
     * {@link PhotoFrames#argb}.
     */
    static byte[] quantise(int[] argb) {
        buildPalette();
        // Fraction of the rounding error passed on. It is kept within 0..1, and 0 turns diffusion
        // off.
        float k = Math.max(0, Math.min(1, 0.75f));

        float[] er = new float[N * N];
        float[] eg = new float[N * N];
        float[] eb = new float[N * N];
        byte[] out = new byte[N * N];

        for (int y = 0; y < N; y++) {
            for (int x = 0; x < N; x++) {
                int i = y * N + x;
                int c = argb[i];
                // Adding accumulated error can leave 0..255, so each channel is clamped before
                // matching.
                float r = clamp((c >> 16 & 255) + er[i]);
                float g = clamp((c >> 8 & 255) + eg[i]);
                float b = clamp((c & 255) + eb[i]);

                // This requires a non-empty palette. The strict < below keeps the lowest index on
                // a tie.
                int best = 0;
                float bestD = Float.MAX_VALUE;
                for (int p = 0; p < paletteRgb.length; p++) {
                    int q = paletteRgb[p];
                    float dr = r - (q >> 16 & 255);
                    float dg = g - (q >> 8 & 255);
                    float db = b - (q & 255);
                    float d = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
                    if (d < bestD) { bestD = d; best = p; }
                }
                out[i] = paletteIds[best];
                if (k <= 0) continue;

                // Diffuse the error in the *unweighted* channels – the metric is
                // only a selector.
                int q = paletteRgb[best];
                // Example: r = 200 matched to 180 gives (200 - 180) * 0.75 = 15, and the right
                // neighbour gets 15 * 7/16 ≈ 6.6.
                float qr = (r - (q >> 16 & 255)) * k;
                float qg = (g - (q >> 8 & 255)) * k;
                float qb = (b - (q & 255)) * k;
                // The weights 7 + 3 + 5 + 1 = 16 pass on all of the scaled error, except at the
                // image edges.
                spread(er, eg, eb, x + 1, y, qr, qg, qb, 7f / 16f);
                spread(er, eg, eb, x - 1, y + 1, qr, qg, qb, 3f / 16f);
                spread(er, eg, eb, x, y + 1, qr, qg, qb, 5f / 16f);
                spread(er, eg, eb, x + 1, y + 1, qr, qg, qb, 1f / 16f);
            }
        }
        return out;
    }

    private static void spread(float[] er, float[] eg, float[] eb,
            int x, int y, float r, float g, float b, float f) {
        // Neighbours off the image are dropped. Without the x < 0 check, x = -1 would land on the
        // previous row's last pixel. y never decreases, so no lower bound is needed.
        if (x < 0 || x >= N || y >= N) return;
        int i = y * N + x;
        er[i] += r * f;
        eg[i] += g * f;
        eb[i] += b * f;
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /**
     * A synthetic test frame – a gradient, a "face" and a grid so the dither
     * is visible – run through the same quantiser as a real capture.
     */
    static byte[] samplePhoto() {
        int[] argb = new int[N * N];
        for (int y = 0; y < N; y++) {
            for (int x = 0; x < N; x++) {
                float t = y / (float) N;
                int r = (int) (0x28 + 0x78 * t);
                int g = (int) (0x14 + 0x1E * t);
                int b = (int) (0x6E - 0x28 * t);
                // The parity of (x + y) / 10 gives diagonal stripes 10 pixels wide.
                if (((x + y) / 10 % 2) == 0) { r += 18; b += 18; } // a crisp grid
                int c = 0xFF000000 | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
                // a face: two eyes and a mouth
                if (x >= 44 && x < 84 && y >= 30 && y < 70) {
                    c = 0xFFC69C6D;
                    if (y >= 30 && y < 40) c = 0xFF4A2F1B; // hair
                    if ((x >= 52 && x < 58) || (x >= 70 && x < 76)) {
                        if (y >= 48 && y < 53) c = (x == 53 || x == 71) ? 0xFFFFFFFF : 0xFF3A5BA8;
                    }
                    if (x >= 58 && x < 70 && y >= 60 && y < 63) c = 0xFF8A3B32;
                }
                if (y >= 72 && x >= 28 && x < 100) c = 0xFF2CA8A8; // a collar
                argb[y * N + x] = c;
            }
        }
        return quantise(argb);
    }
}
