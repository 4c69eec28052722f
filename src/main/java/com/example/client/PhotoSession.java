package com.example.client;

import com.example.arcade.PhotoFrames;
import com.example.block.PhotoBoothBlock;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.PhotoNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1109;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3675;
import net.minecraft.class_433;
import net.minecraft.class_5498;
import net.minecraft.class_9779;

/**
 * Client side of one booth take: countdown, screenshot capture, viewfinder HUD,
 * the server exchange and the result banner.
 *
 * {@code token != 0} means the server has invited this client to send shots
 * for the current take; it is cleared as soon as no more shots are due.
 *
 * The take is cancelled when the pause menu opens, when Backspace is pressed
 * with no screen open, when the booth block disappears or when the player
 * walks too far away.
 */
@Environment(EnvType.CLIENT)
public final class PhotoSession {

    /**
     * A take runs COUNTDOWN → CAPTURING → FLASH, then back to COUNTDOWN while shots remain, or on
     * to BANNER and finally IDLE.
     */
    private enum State { IDLE, COUNTDOWN, CAPTURING, FLASH, BANNER }

    /** Minimum time the flash and the fresh photo stay on screen. */
    private static final long FLASH_MS = 1_400L;
    /** How long the result banner hangs around after the last sheet came out. */
    private static final long BANNER_MS = 4_500L;

    /**
     * Distances are in blocks from the booth block's centre. The warning starts past 6, the take
     * is cancelled past 7.5, and the warning clears again at 5.5 or less.
     */
    private static final double CANCEL_DIST = 7.5D;
    private static final double WARN_DIST = 6.0D;

    private static State state = State.IDLE;
    private static long stateMs;

    private static class_2338 pos;
    private static long token;
    private static int style;
    private static int shots;
    private static int shot;
    private static int printed;
    private static String date = "";
    /**
     * Whole second of the countdown that last beeped. It starts at -1 so second 0 beeps too.
     */
    private static int lastBeep = -1;

    /** The framed photos of the current take, newest last. */
    private static final List<byte[]> photos = new ArrayList<>();
    /**
     * Non-null while first person is forced and the previous camera still has to be restored.
     */
    private static class_5498 savedCamera;

    /** The result text shown in the banner, and its colour. */
    private static String banner = "";
    private static int bannerColor;

    private static boolean warned;
    private static boolean backspaceWasDown;

    private PhotoSession() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(PhotoSession::tick);
        HudRenderCallback.EVENT.register((gg, tickDelta) -> {
            GuiGraphicsExtractor g = GuiGraphicsExtractor.of(gg);
            hud(g, tickDelta);
            g.flushFills();
        });
    }

    /**
     * BANNER and IDLE count as inactive, so cancel() does nothing once a banner is showing.
     */
    public static boolean active() {
        return state == State.COUNTDOWN || state == State.CAPTURING || state == State.FLASH;
    }

    private static String tr(String key, Object... args) {
        return class_2561.method_43469("minigamesarcade.photo." + key, args).getString();
    }

    private static void play(class_3414 sound, float pitch, float volume) {
        class_310 mc = class_310.method_1551();
        mc.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    private static void setState(State s) {
        state = s;
        stateMs = ArcadeFrame.now();
    }

    // --------------------------------------------------------- server exchange --

    public static void start(class_310 mc, class_2338 boothPos, PhotoNetworking.BeginPayload p, int frameStyle) {
        pos = boothPos;
        token = p.token();
        // At least one shot, even if the server sends 0 or less.
        shots = Math.max(1, p.shots());
        shot = 0;
        printed = 0;
        style = frameStyle;
        date = p.date();
        photos.clear();
        warned = false;
        // Treat Backspace as already held, so a key still down from before the
        // take does not count as a fresh press.
        backspaceWasDown = true;

        // Turn to face the booth.
        class_1657 player = mc.field_1724;
        if (player != null) {
            double dx = pos.method_10263() + 0.5 - player.method_23317();
            double dz = pos.method_10260() + 0.5 - player.method_23321();
            // Example: a booth straight along +z (dx 0, dz 1) gives yaw 0, and one along +x (dx 1,
            // dz 0) gives -90.
            float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
            player.method_36456(yaw);
            player.method_5847(yaw);
        }

        // Force first person for the take; the previous camera is restored after.
        if (savedCamera == null) {
            savedCamera = mc.field_1690.method_31044();
            mc.field_1690.method_31043(class_5498.field_26666);
        }
        startCountdown();
    }

    private static void startCountdown() {
        lastBeep = -1;
        setState(State.COUNTDOWN);
    }

    private static void restoreCamera(class_310 mc) {
        if (savedCamera != null) {
            mc.field_1690.method_31043(savedCamera);
            savedCamera = null;
        }
    }

    private static void showBanner(String text, int color) {
        banner = text;
        bannerColor = color;
        setState(State.BANNER);
    }

    /** Drops everything without telling the server, and without showing a banner. */
    public static void reset(class_310 mc) {
        token = 0L;
        restoreCamera(mc);
        setState(State.IDLE);
    }

    /** Aborts the session. Safe to call multiple times. */
    public static void cancel(class_310 mc, String reasonKey) {
        if (!active()) return;
        // Once every shot has been sent (shot == shots), no cancel packet goes out.
        if (token != 0L && shot < shots) {
            // Only worth a packet while shots are still expected.
            ClientPlayNetworking.send(new PhotoNetworking.CancelPayload(token));
        }
        token = 0L;
        restoreCamera(mc);
        play(class_3417.field_14624.comp_349(), 0.7F, 0.6F);
        showBanner(tr(reasonKey), 0xFFFFB74D);
    }

    // ---------------------------------------------------------------- ticking --

    private static void tick(class_310 mc) {
        if (state == State.IDLE) return;
        long t = ArcadeFrame.now();
        long age = t - stateMs;

        if (state == State.BANNER) {
            // A showing banner only waits for its timeout; the key, block and distance checks are
            // skipped.
            if (age > BANNER_MS) setState(State.IDLE);
            return;
        }

        class_1657 player = mc.field_1724;
        // Died, disconnected or had the world pulled out from under them.
        if (player == null || mc.field_1687 == null) {
            token = 0L;
            restoreCamera(mc);
            setState(State.IDLE);
            return;
        }
        // During CAPTURING the capture callback decides what happens next. Backspace tracking also
        // pauses here.
        if (state == State.CAPTURING) return;
        // 259 is the GLFW Backspace key. Only a down edge counts as a press.
        boolean back = class_3675.method_15987(mc.method_22683().method_4490(), 259);
        boolean backPressed = back && !backspaceWasDown;
        backspaceWasDown = back;
        // The pause menu, or Backspace pressed with no screen open, ends the take.
        if (mc.field_1755 instanceof class_433 || (backPressed && mc.field_1755 == null)) {
            cancel(mc, "cancelled");
            return;
        }

        // The booth is checked only where method_8477 accepts the position; otherwise the take
        // goes on.
        if (mc.field_1687.method_8477(pos)
                && !(mc.field_1687.method_8320(pos).method_26204() instanceof PhotoBoothBlock)) {
            cancel(mc, "machine_gone");
            return;
        }

        double dist = Math.sqrt(player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                pos.method_10260() + 0.5));
        if (dist > CANCEL_DIST) {
            cancel(mc, "walked_away");
            return;
        }
        // Hysteresis so the warning does not flicker on the boundary.
        if (dist > WARN_DIST && !warned) {
            warned = true;
            play(class_3417.field_14624.comp_349(), 1.2F, 0.5F);
        } else if (dist <= WARN_DIST - 0.5) {
            warned = false;
        }

        if (state == State.COUNTDOWN) {
            int total = 3;
            // Beeps sound at 0, 1 and 2 s, and a higher-pitched one at 3 s when the shot is taken.
            int elapsed = (int) (age / 1000L);
            if (elapsed != lastBeep && elapsed < total) {
                lastBeep = elapsed;
                play(class_3417.field_18311.comp_349(), 1.0F, 0.8F);
            }
            if (age >= total * 1000L) {
                // Never shoot while a screen is open.
                if (mc.field_1755 != null) return;
                play(class_3417.field_18311.comp_349(), 2.0F, 0.9F);
                setState(State.CAPTURING);
                PhotoCapture.capture(mc, px -> onCaptured(mc, px));
            }
        } else if (state == State.FLASH) {
            if (age >= FLASH_MS) {
                if (shot < shots) {
                    // Hold the fresh photo a moment before the next countdown.
                    if (age >= Math.max(FLASH_MS, 1800L)) {
                        startCountdown();
                    }
                } else {
                    // From here the token is 0, and onPrinted accepts results only because the
                    // state is BANNER.
                    token = 0L; // no more shots from this take
                    restoreCamera(mc);
                    play(class_3417.field_14709, 1.6F, 0.4F);
                    showBanner(tr("printed", shots), 0xFF39FF6A);
                }
            }
        }
    }

    private static void onCaptured(class_310 mc, byte[] px) {
        // A callback arriving after a cancel or reset is ignored.
        if (state != State.CAPTURING) return;
        if (px == null || px.length != PhotoFrames.SIZE * PhotoFrames.SIZE) {
            // A failed read ends the take instead of leaving it waiting.
            setState(State.COUNTDOWN);
            cancel(mc, "err.capture");
            return;
        }
        // The server gets the raw ids. The frame is drawn only on a clone, so the sent array is
        // never altered.
        ClientPlayNetworking.send(new PhotoNetworking.ShotPayload(token, shot, px));
        byte[] framed = px.clone();
        PhotoFrames.apply(framed, style, date, token ^ shot);
        photos.add(framed);
        // Incremented after sending, so shot indices in payloads start at 0.
        shot++;
        play(class_3417.field_15015.comp_349(), 1.9F, 1.0F);
        play(class_3417.field_15204.comp_349(), 0.6F, 0.9F);
        play(class_3417.field_14917, 1.8F, 0.25F);
        setState(State.FLASH);
    }

    public static void onPrinted(PhotoNetworking.PrintedPayload p) {
        // Results for another take are ignored, except while the banner shows
        // (the token is already cleared by then).
        if (p.token() != token && state != State.BANNER) return;
        if (p.status() == PhotoNetworking.PRINT_OK) {
            printed++;
            play(class_3417.field_15197, 1.2F, 0.5F);
        } else if (active()) {
            cancel(class_310.method_1551(), p.status() == PhotoNetworking.PRINT_RATE_LIMITED
                    ? "err.rate" : "err.rejected");
        }
    }

    // ------------------------------------------------------------------- hud --

    private static void hud(GuiGraphicsExtractor g, class_9779 delta) {
        // Nothing is drawn while a capture is in flight, so the viewfinder never appears in the
        // photo.
        if (state == State.IDLE || state == State.CAPTURING || PhotoCapture.busy()) return;
        class_310 mc = class_310.method_1551();
        int w = mc.method_22683().method_4486();
        int h = mc.method_22683().method_4502();
        long t = ArcadeFrame.now();
        long age = t - stateMs;
        class_327 font = mc.field_1772;

        if (state == State.BANNER) {
            drawBanner(g, font, w, h, age);
            return;
        }

        // Viewfinder corners.
        int m = Math.max(10, Math.min(w, h) / 12);
        int len = Math.max(12, Math.min(w, h) / 8);
        int c = 0xE0FFFFFF;
        g.fill(m, m, m + len, m + 2, c);
        g.fill(m, m, m + 2, m + len, c);
        g.fill(w - m - len, m, w - m, m + 2, c);
        g.fill(w - m - 2, m, w - m, m + len, c);
        g.fill(m, h - m - 2, m + len, h - m, c);
        g.fill(m, h - m - len, m + 2, h - m, c);
        g.fill(w - m - len, h - m - 2, w - m, h - m, c);
        g.fill(w - m - 2, h - m - len, w - m, h - m, c);
        // The square that gets photographed.
        int side = Math.round(Math.min(w, h) * 0.85F);
        g.outline((w - side) / 2, (h - side) / 2, side, side, 0x50FFFFFF);

        // A blinking "recording" dot.
        if ((t / 500L) % 2L == 0L) {
            ArcadeFrame.disc(g, m + 10, m + 14, 3.5F, 0xFFFF3030);
            g.text(font, "REC", m + 17, m + 10, 0xFFFF6060, true);
        }
        if (shots > 1) {
            // Capped at shots, so after the last shot it reads e.g. 3/3, not 4/3.
            String s = tr("shot", Math.min(shots, shot + 1), shots);
            g.text(font, s, w - m - 6 - font.method_1727(s), m + 10, 0xFFFFFFFF, true);
        }
        if (warned) {
            ArcadeFrame.scaledText(g, font, tr("stay_close"), w / 2f, m + 12,
                    1.0F, 0xFFFFB74D, true);
        }

        if (state == State.COUNTDOWN) {
            int total = 3;
            // left runs 3, 2, 1; at 0 or below the number is no longer drawn.
            int left = total - (int) (age / 1000L);
            float frac = (age % 1000L) / 1000.0F;
            if (left > 0) {
                // Shrink and fade over each second.
                float sc = 5.0F - 1.5F * frac;
                int col = ArcadeFrame.withAlpha(0xFFFFFF,
                        (int) (255.0F * (1.0F - 0.6F * frac)));
                ArcadeFrame.scaledText(g, font, String.valueOf(left),
                        w / 2f, h / 2f - 4.0F * sc, sc, col, true);
            }
            if (left <= 1) {
                // "Smile" cycling through the hues.
                ArcadeFrame.scaledText(g, font, tr("smile"), w / 2f, h / 2f + 34.0F,
                        1.6F, ArcadeFrame.rainbow(t, 0F), true);
            }
            ArcadeFrame.scaledText(g, font, tr("hint.countdown"), w / 2f, h - m - 14,
                    0.8F, 0xC0FFFFFF, false);
        } else if (state == State.FLASH) {
            // A white-out that fades over 450 ms.
            float f = Math.min(1.0F, age / 450.0F);
            if (!photos.isEmpty()) {
                int i = photos.size() - 1;
                // Half the shorter screen side, at most 160.
                int size = (int) Math.min(160, Math.min(w, h) * 0.5F);
                int px = w / 2 - size / 2;
                // Drift up into place over the first 300 ms.
                int py = h / 2 - size / 2 + (int) ((1.0F - Math.min(1.0F, age / 300.0F)) * 20.0F);
                // Paper border.
                g.fill(px - 4, py - 4, px + size + 4, py + size + 14, 0xFFF4F0E8);
                // Slot names depend only on the index, so later takes reuse the same textures.
                PhotoTextures.draw(g, "shot" + i, photos.get(i), px, py, size);
                // Develop: fade a white veil out so the image "appears" from blank.
                int dev = (int) (255.0F * Math.max(0.0F, 1.0F - age / 1100.0F));
                if (dev > 0) {
                    g.fill(px, py, px + size, py + size, ArcadeFrame.withAlpha(0xFFFFFF, dev));
                }
            }
            // Goes from 255 at 0 ms to 0 at 450 ms.
            int flash = (int) (255.0F * (1.0F - f));
            if (flash > 0) g.fill(0, 0, w, h, ArcadeFrame.withAlpha(0xFFFFFF, flash));
        }
    }

    /** Result banner: slides in from the top like a notification. */
    private static void drawBanner(GuiGraphicsExtractor g, class_327 font, int w, int h, long age) {
        // Slide in for 250 ms, hold, slide back out over the last 300 ms.
        float slide = Math.min(1.0F, age / 250.0F)
                * Math.min(1.0F, (BANNER_MS - age) / 300.0F);
        int shown = photos.size();
        int tw = 28; // thumbnail size
        // Wide enough for either the text or the thumbnail row, whichever is wider.
        int bw = Math.max(font.method_1727(banner) + 20, shown * (tw + 4) + 12);
        int bh = shown > 0 ? 24 + tw + 16 : 22;
        int x = w / 2 - bw / 2;
        int y = (int) (-bh + (bh + 8) * Math.max(0.0F, slide));
        g.fill(x, y, x + bw, y + bh, 0xD0100818);
        g.outline(x, y, bw, bh, ArcadeFrame.withAlpha(bannerColor & 0xFFFFFF, 0xC0));
        g.centeredText(font, banner, w / 2, y + 7, bannerColor);

        if (shown > 0) {
            // The take as a row of thumbnails.
            int tx = w / 2 - (shown * (tw + 4) - 4) / 2;
            for (int i = 0; i < shown; i++) {
                PhotoTextures.draw(g, "shot" + i, photos.get(i), tx + i * (tw + 4), y + 20, tw);
            }
            g.centeredText(font, tr("check_inventory"), w / 2, y + 22 + tw + 2, 0xFF8A93A8);
        }
    }
}
