package com.example.client;

import com.example.MiniGamesArcade;
import com.example.client.compat.Pixels;

import java.io.InputStream;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

/**
 * Garden Defense textures: one atlas and one lawn texture, painted from game textures with the
 * built-in art as fallback, and registered lazily on first use.
 */
@Environment(EnvType.CLIENT)
final class GardenArt {
    private GardenArt() {}

    private static final class_2960 FALLBACK_ATLAS = class_2960.method_60655("minigamesarcade", "textures/gui/garden_sprites.png");
    private static final class_2960 FALLBACK_LAWN = class_2960.method_60655("minigamesarcade", "textures/gui/garden_lawn.png");

    /**
     * Set before building, so a failed build is not retried on every call.
     */
    private static boolean built;
    private static class_2960 atlasId = FALLBACK_ATLAS;
    private static class_2960 lawnId = FALLBACK_LAWN;
    /** Atlas height: 288 for the painted atlas, 256 for the built-in fallback. */
    private static int atlasH = 256;

    static class_2960 atlas() { ensure(); return atlasId; }
    static class_2960 lawn() { ensure(); return lawnId; }
    static int atlasH() { ensure(); return atlasH; }
    /** True when the painted atlas is in use. */
    static boolean cracks() { ensure(); return atlasH == 288; }

    /** Read a texture resource into a pixel array, or null when it is missing or unreadable. */
    private static GardenArtPainter.Img read(class_3300 rm, class_2960 id) {
        Optional<class_3298> res = rm.method_14486(id);
        if (res.isEmpty()) return null;
        // Both the stream and the image are closed on every path.
        try (InputStream in = res.get().method_14482(); class_1011 img = class_1011.method_4309(in)) {
            int w = img.method_4307(), h = img.method_4323();
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) px[y * w + x] = Pixels.get(img, x, y);
            return new GardenArtPainter.Img(w, h, px);
        } catch (Exception e) {
            return null;
        }
    }

    /** Register a painted image as a mod-owned dynamic texture. */
    private static class_2960 register(String name, GardenArtPainter.Img img) {
        class_2960 id = class_2960.method_60655("minigamesarcade", "dynamic/garden_" + name);
        class_1011 out = new class_1011(img.w, img.h, false);
        for (int y = 0; y < img.h; y++) for (int x = 0; x < img.w; x++) Pixels.set(out, x, y, img.px[y * img.w + x]);
        class_1043 tex = new class_1043(out);
        class_310.method_1551().method_1531().method_4616(id, tex);
        return id;
    }

    static void ensure() {
        if (built) return;
        // Marked first so a failure below still counts as done and keeps the fallback.
        built = true;
        try {
            class_3300 rm = class_310.method_1551().method_1478();
            // The painter resolves texture paths as textures/<path>.png, and gets the built-in
            // atlas for sprites it can't find.
            GardenArtPainter painter = new GardenArtPainter(path -> read(rm, class_2960.method_60656("textures/" + path + ".png")), read(rm, FALLBACK_ATLAS));
            GardenArtPainter.Img atlas = painter.atlas();
            GardenArtPainter.Img lawn = painter.lawn(read(rm, FALLBACK_LAWN));
            atlasId = register("atlas", atlas);
            // Set only after the atlas is registered, so atlasH keeps matching atlasId.
            atlasH = 288;
            lawnId = register("lawn", lawn);
            // The count reported excludes the first three misses.
            if (painter.missingCount > 3) MiniGamesArcade.LOGGER.info("Garden Defense: {} sprite(s) fell back to built-in art (vanilla textures missing)", painter.missingCount - 3);
        } catch (Exception e) {
            // Never lose the fallback art to a build failure.
            MiniGamesArcade.LOGGER.warn("Garden Defense: could not build textures from vanilla resources, using built-in art", e);
            // Reset all three together; the lawn or a later step may have failed after the painted
            // atlas was already in use.
            atlasId = FALLBACK_ATLAS;
            lawnId = FALLBACK_LAWN;
            atlasH = 256;
        }
    }
}
