package com.example.client;

import com.example.arcade.PhotoFrames;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.Pixels;
import com.example.client.compat.RenderPipelines;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Each thumbnail name gets one <em>stable</em> dynamic texture, and its backing
 * image is overwritten pixel by pixel only when a different frame array is
 * drawn into it. Memory is therefore proportional to the number of distinct
 * names, not to the number of frames shown.
 */
@Environment(EnvType.CLIENT)
public final class PhotoTextures {

    private static final int N = 128;

    private static final class Slot {
        final class_2960 id;
        final class_1043 texture;
        /**
         * A frame edited in place after it was drawn is not redrawn.
         */
        byte[] shown; // the exact frame currently drawn (identity-checked)

        Slot(class_2960 id, class_1043 texture) {
            this.id = id;
            this.texture = texture;
        }
    }

    /**
     * Slots are never removed: one texture per distinct name for as long as the client runs.
     */
    private static final Map<String, Slot> SLOTS = new HashMap<>();

    private PhotoTextures() {}

    /**
     * Writes one frame into the thumbnail named {@code slot} and returns its
     * texture id. Cheap to call every frame: work happens only when the frame
     * object changed.
     */
    public static class_2960 texture(String slot, byte[] px) {
        Slot s = SLOTS.get(slot);
        if (s == null) {
            class_2960 id = class_2960.method_60655("minigamesarcade", "dynamic/photo_" + slot);
            class_1043 tex = new class_1043(new class_1011(N, N, false));
            class_310.method_1551().method_1531().method_4616(id, tex);
            s = new Slot(id, tex);
            SLOTS.put(slot, s);
        }
        // This compares references: equal contents in a new array trigger a rewrite, but edits to
        // the same array do not.
        if (s.shown != px) {
            class_1011 img = s.texture.method_4525();
            if (img != null) {
                for (int y = 0; y < N; y++) {
                    for (int x = 0; x < N; x++) {
                        Pixels.set(img, x, y, PhotoFrames.argb(px[y * N + x]));
                    }
                }
                // Uploads the rewritten pixels to the texture.
                s.texture.method_4524();
            }
            s.shown = px;
        }
        return s.id;
    }

    /** Draws one frame at {@code x,y} scaled to {@code size}. */
    public static void draw(GuiGraphicsExtractor g, String slot, byte[] px, int x, int y, int size) {
        // Null or wrongly sized frames draw nothing.
        if (px == null || px.length != N * N) return;
        g.blit(RenderPipelines.GUI_TEXTURED, texture(slot, px),
                x, y, 0.0F, 0.0F, size, size, N, N, N, N, 0xFFFFFFFF);
    }
}
