/*
 * Runs a wave-based shooting game on top of ArcadeGameScreen, with eight waves and 16 possible
 * hits in all. startGame clears the counters and calls beginWave, which spawns two targets low on
 * the field with staggered spawn times. Their speed and the chance of a bat grow with each wave.
 * tickGame moves the live targets and bounces them off the walls and ceiling, and sends them
 * flying off the top once the wave clock runs out or the arrows are gone. Once no target holds the
 * wave open it marks the wave's end, and 900 ms later starts the next wave or, after the eighth,
 * finishes the run. gameMouseClicked spends an arrow, hit-tests the click and records a
 * short-lived tracer. drawField renders everything from the same lists and counters in field
 * coordinates, offset by gx0/gy0 only at draw time.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.DuckHuntRules;
import com.example.client.compat.GuiGraphicsExtractor;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3417;

/** Duck Hunt — 8 waves, 3 arrows each, two targets per wave. Phantoms and bats
 *  drift in wavy arcs that bounce off the field walls; a shot hits the first
 *  flying target whose box contains the click. */
@Environment(EnvType.CLIENT)
public class DuckHuntScreen extends ArcadeGameScreen {

    /** Phantom flying right: 22x7, 'g' = glowing eye. */
    private static final PixelSprite PHANTOM_A = new PixelSprite(
            "..........##..........",
            "#.......######.......#",
            "##....##########....##",
            ".###############gg###.",
            "..####################",
            "....######..######....",
            ".......##......##.....");
    /**
     * Second flap frame for phantoms; drawTarget alternates between the A and B frames, which
     * share the same 22x7 size so the centring does not jump.
     */
    private static final PixelSprite PHANTOM_B = new PixelSprite(
            "..........##..........",
            "....################..",
            "..#############gg###..",
            ".##################...",
            "##....########....##..",
            "#......##..##......#..",
            "......................");

    /** Bat flying right: 12x5, 'o' = eye. */
    private static final PixelSprite BAT_A = new PixelSprite(
            "#....##....#",
            "##..####..##",
            "###.#oo#.###",
            ".##########.",
            "..##.##.##..");
    /**
     * Second flap frame for bats, also 12x5 so both frames centre identically.
     */
    private static final PixelSprite BAT_B = new PixelSprite(
            ".....##.....",
            "....####....",
            "..#.#oo#.#..",
            ".##########.",
            "##..####..##");

    @Environment(EnvType.CLIENT)
    private enum Kind { PHANTOM, BAT }

    /**
     * Mutable per-target state. spawnMs delays when a target appears, hitMs stays -1 until a hit
     * starts the fall, escaped means it is leaving upward, and done removes it from movement, hit
     * tests and drawing.
     */
    @Environment(EnvType.CLIENT)
    private static final class Target {
        Kind kind;
        float x;
        float y;
        float vx;
        float vy;
        /**
         * Random offset in 0..6.28 so the wobble and wing-flap cycles of the two targets in a wave
         * differ.
         */
        float phase;
        long spawnMs;
        long hitMs = -1;
        boolean escaped;
        boolean done;
    }

    /**
     * Targets of the current wave only; beginWave clears the list before adding the next pair.
     */
    private final List<Target> targets = new ArrayList<>();
    /**
     * Shot lines, dropped by tickGame once 160 ms old.
     */
    private final List<Tracer> tracers = new ArrayList<>();

    private int wave;
    private int arrows;
    private int waveHits;
    /**
     * Start of the wave clock compared against DuckHuntRules.waveTimeMs(wave) to decide when
     * targets escape.
     */
    private long waveStartMs;
    /** When the current wave ended; the next wave starts 900 ms later. */
    private long waveEndMs = -1;
    /**
     * Run-wide totals feed the perfect flag (16 hits) and the accuracy shown by overDetail.
     */
    private int totalHits;
    private int shots;
    private String waveBanner = "";
    /**
     * -1 until the first wave sets it; drawField shows the banner for 1100 ms after this time.
     */
    private long waveBannerMs = -1;

    /**
     * Item stacks are created lazily on the first drawField call and reused afterwards.
     */
    private class_1799 bow;
    private class_1799 arrowStack;
    private class_1799 skull;
    /**
     * Previous tick time used to derive the frame delta; beginWave resets it so the first tick of
     * a wave measures from the wave start.
     */
    private long lastTickMs;

    public DuckHuntScreen(class_2338 cabinet) {
        super(cabinet, ArcadeGame.DUCK_HUNT);
    }

    @Override
    protected void layoutField(int sw, int sh) {
        // The larger 250x176 field needs a screen of at least 400x262; anything smaller gets
        // 210x150.
        boolean big = sh >= 262 && sw >= 400;
        fw = big ? 250 : 210;
        fh = big ? 176 : 150;
    }

    @Override
    protected String startHintKey() {
        return "minigamesarcade.duck_hunt.start";
    }

    @Override
    protected String hudCenter(long now) {
        // wave is briefly 8 on the tick that ends the run, so the shown number is capped at 8.
        return class_2561.method_43469("minigamesarcade.duck_hunt.hud", Math.min(wave + 1, 8), 8).getString();
    }

    @Override
    protected void resetGame() {
        targets.clear();
        tracers.clear();
        wave = 0;
        arrows = 3;
        waveHits = 0;
        totalHits = 0;
        shots = 0;
        waveEndMs = -1;
    }

    @Override
    protected void startGame(long now) {
        resetGame();
        beginWave(now);
    }

    private float groundY() {
        return fh - 22;
    }

    private void beginWave(long now) {
        lastTickMs = now;
        targets.clear();
        arrows = 3;
        waveHits = 0;
        waveStartMs = now;
        waveEndMs = -1;
        // Speed in pixels per millisecond: 0.045 in wave 0, rising by 0.008 a wave to 0.101 in
        // wave 7; bats then move 1.35 times faster.
        float speed = 0.045f + wave * 0.008f;
        for (int i = 0; i < 2; i++) {
            Target t = new Target();
            // Bat chance is 25% in wave 0 and climbs by 7 points a wave, reaching 74% in wave 7.
            boolean bat = random.nextInt(100) < 25 + wave * 7;
            t.kind = bat ? Kind.BAT : Kind.PHANTOM;
            // Spawn x is kept at least 20 px from either side wall.
            t.x = 20 + random.nextFloat() * (fw - 40);
            t.y = groundY() + 4;
            float s = speed * (bat ? 1.35f : 1.0f);
            // Mostly upward drift.
            double ang = Math.toRadians(-40 - random.nextInt(100));
            t.vx = (float) Math.cos(ang) * s;
            t.vy = (float) Math.sin(ang) * s;
            t.phase = random.nextFloat() * 6.28f;
            // The second target appears 350 ms after the first.
            t.spawnMs = now + i * 350L;
            targets.add(t);
        }
        waveBanner = class_2561.method_43469("minigamesarcade.duck_hunt.wave", wave + 1).getString();
        waveBannerMs = now;
        playSound(class_3417.field_14989, 1.0f, 0.5f);
        // Second sound plays 120 ms after the first.
        queueSound(120, class_3417.field_14989, 1.5f, 0.5f);
    }

    @Override
    protected void tickGame(long now) {
        // Delta is clamped to 0..50 ms so a stall or clock jump cannot move targets far in one
        // step.
        float dt = Math.max(0, Math.min(50, now - lastTickMs));
        lastTickMs = now;

        boolean timeUp = (now - waveStartMs) > DuckHuntRules.waveTimeMs(wave);
        // Stays true unless some target is still waiting to spawn or still flying or escaping; hit
        // targets do not hold the wave open while they fall.
        boolean allDone = true;
        for (Target t : targets) {
            if (t.done) continue;
            if (now < t.spawnMs) { allDone = false; continue; }
            if (t.hitMs >= 0) {
                // Falling after a hit; removed after 900 ms.
                if (now - t.hitMs > 900) t.done = true;
                continue;
            }
            // Escape is applied once: a steady upward speed of 0.12 px/ms, with the sideways speed
            // cut to 30%.
            if ((timeUp || arrows <= 0) && !t.escaped) {
                t.escaped = true;
                t.vy = -0.12f;
                t.vx *= 0.3f;
            }
            allDone = false;
        }
        for (Target t : targets) {
            if (t.done || now < t.spawnMs || t.hitMs >= 0) continue;
            // Flight.
            t.x += t.vx * dt;
            // Sine wobble on top of the drift, with a period of about 1.13 s; at a 16 ms step it
            // adds up to 0.9 px for bats and 0.4 px for phantoms.
            t.y += t.vy * dt + (float) Math.sin(now / 180.0 + t.phase)
                    * (t.kind == Kind.BAT ? 0.9f : 0.4f) * dt / 16f;
            if (!t.escaped) {
                // Side walls sit 10 px in; the position is clamped as well as the speed reversed,
                // so a target cannot stay outside and flip every tick.
                if (t.x < 10 || t.x > fw - 10) {
                    t.vx = -t.vx;
                    t.x = Math.max(10, Math.min(fw - 10, t.x));
                }
                if (t.y < 14) t.vy = Math.abs(t.vy);
                // The floor bounce only applies after a target has flown for 700 ms.
                if (t.y > groundY() - 16 && now - t.spawnMs > 700) {
                    t.vy = -Math.abs(t.vy);
                }
                // Occasional turn.
                if (random.nextFloat() < dt / (t.kind == Kind.BAT ? 640f : 1440f)) {
                    t.vx = -t.vx;
                }
            } else if (t.y < -20) {
                t.done = true;
                // Label x is clamped to 20..fw-20 so the text stays over the field.
                floatText(Math.max(20, Math.min(fw - 20, t.x)), 16,
                        class_2561.method_43471("minigamesarcade.duck_hunt.escaped").getString(),
                        0xFFFFB74D, 0.7f);
                playUi(class_3417.field_15200, 1.4f, 0.6f);
            }
        }

        // waveEndMs < 0 makes the end and its bonus fire only once per wave.
        if (allDone && waveEndMs < 0) {
            waveEndMs = now;
            if (waveHits == 2) {
                // Clean-wave bonus is 100 plus 50 per unspent arrow; two hits with the first two
                // arrows leave one arrow, giving 150.
                int bonus = 100 + arrows * 50;
                addScore(bonus, fw / 2f, fh / 2f, 0xFFFFD54F);
                floatText(fw / 2f, fh / 2f + 12,
                        class_2561.method_43471("minigamesarcade.duck_hunt.clean").getString(),
                        ArcadeFrame.rainbow(now, 0), 0.9f);
                playSound(class_3417.field_14725, 2.0f, 0.6f);
            }
        }
        // After the 900 ms pause the wave counter advances; beginWave re-arms waveEndMs to -1.
        if (waveEndMs >= 0 && now - waveEndMs > 900) {
            wave++;
            if (wave >= 8) {
                // Perfect means both targets hit in every one of the eight waves.
                perfect = totalHits == 16;
                finishRun();
            } else {
                beginWave(now);
            }
        }

        // Same 160 ms lifetime as the tracer fade in drawField.
        tracers.removeIf(tr -> now - tr.born > 160);
    }

    @Override
    protected boolean gameMouseClicked(double mx, double my, int button) {
        // Only the left button is handled; other buttons return false.
        if (button != 0) return false;
        long now = ArcadeFrame.now();
        // Clicks with no arrows, after the wave has ended, or outside the playable sky are still
        // consumed; only the no-arrows case gives audible feedback. mx and my are field
        // coordinates.
        if (arrows <= 0 || waveEndMs >= 0 || mx < 0 || my < 0 || mx >= fw
                || my >= groundY()) {
            if (arrows <= 0) playSound(class_3417.field_15204, 0.5f, 0.3f);
            return true;
        }
        arrows--;
        shots++;
        playUi(class_3417.field_14600, 1.0f + random.nextFloat() * 0.2f, 0.6f);
        // Tracer origin at the bow, matching the bow position in drawField.
        float bx = fw / 2f;
        float by = fh - 12;
        // First flying target whose box contains the point.
        Target best = null;
        // Takes the first match in list order, not the closest. Boxes are about ±9x±6 for bats and
        // ±14x±7 for phantoms around the target centre.
        for (Target t : targets) {
            if (t.done || t.hitMs >= 0 || now < t.spawnMs) continue;
            float hw = t.kind == Kind.BAT ? 9 : 14;
            float hh = t.kind == Kind.BAT ? 6 : 7;
            if (Math.abs(mx - t.x) <= hw && Math.abs(my - t.y) <= hh) {
                best = t;
                break;
            }
        }
        tracers.add(new Tracer(bx, by, (float) mx, (float) my, now, best != null));
        if (best != null) {
            // Setting hitMs starts the fall animation and excludes the target from later hits and
            // movement.
            best.hitMs = now;
            waveHits++;
            totalHits++;
            // Bats are worth 150 and phantoms 100.
            int pts = best.kind == Kind.BAT ? 150 : 100;
            addScore(pts, best.x, best.y - 8, best.kind == Kind.BAT ? 0xFFFFD54F : 0xFF3EF0FF);
            burst(best.x, best.y, 18, best.kind == Kind.BAT ? 0xFF6D4C41 : 0xFF4F6A8F, 0.07f, 500);
            burst(best.x, best.y, 8, 0xFFFFFFFF, 0.05f, 300);
            playUi(best.kind == Kind.BAT ? class_3417.field_14746 : class_3417.field_15149,
                    1.2f, 0.6f);
            playUi(class_3417.field_15224, 1.4f, 0.5f);
            shake(100, 1.5f);
        } else {
            // Small spark at the missed point.
            burst((float) mx, (float) my, 4, 0xFFBDBDBD, 0.03f, 250);
        }
        return true;
    }

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // bow doubles as the marker that all three stacks exist.
        if (bow == null) {
            bow = new class_1799(class_1802.field_8102);
            arrowStack = new class_1799(class_1802.field_8107);
            skull = new class_1799(class_1802.field_8398);
        }
        int x0 = gx0;
        int y0 = gy0;
        int gy = (int) groundY();

        // Dusk sky.
        g.fillGradient(x0, y0, x0 + fw, y0 + gy, 0xFF0B0A2A, 0xFF2A1B4A);
        // Stars.
        for (int i = 0; i < 28; i++) {
            // Fixed pseudo-scattered positions from multiply-and-modulo; each star is bright for
            // one 400 ms step out of five.
            int sx = x0 + (i * 73) % fw;
            // Math.max(1, ...) keeps the modulus positive on very short skies.
            int sy = y0 + (i * 37) % Math.max(1, gy - 20);
            boolean tw = (now / 400L + i) % 5 == 0;
            g.fill(sx, sy, sx + 1, sy + 1, tw ? 0xFFFFFFFF : 0x90FFFFFF);
        }
        // Moon.
        ArcadeFrame.disc(g, x0 + fw - 30, y0 + 22, 11, 0x30FFF8E1);
        ArcadeFrame.disc(g, x0 + fw - 30, y0 + 22, 8, 0xFFFFF8E1);
        ArcadeFrame.disc(g, x0 + fw - 27, y0 + 20, 2, 0xFFE0D8C0);
        // Tree line.
        for (int i = 0; i < fw; i += 6) {
            // Tree heights vary between 6 and 16 px along the 6 px columns.
            int h = 6 + (int) (Math.abs(Math.sin(i * 0.37)) * 10);
            g.fill(x0 + i, y0 + gy - h, x0 + i + 6, y0 + gy, 0xFF102018);
        }
        // Ground.
        g.fill(x0, y0 + gy, x0 + fw, y0 + fh, 0xFF2E5E1E);
        for (int i = 0; i < fw; i += 3) {
            // Grass tufts are 2 to 5 px tall.
            int h = 2 + (i * 7) % 4;
            g.fill(x0 + i, y0 + gy - h, x0 + i + 1, y0 + gy, 0xFF3F7F2A);
        }

        // Targets.
        for (Target t : targets) {
            if (t.done || now < t.spawnMs) continue;
            drawTarget(g, t, now);
        }

        // Grass edge strip over the targets.
        g.fill(x0, y0 + gy, x0 + fw, y0 + gy + 3, 0xFF4CAF50);

        // Tracers.
        for (Tracer tr : tracers) {
            // Progress goes from 0 to 1 over the tracer's 160 ms life, fading alpha from 0xE0 to
            // 0.
            float p = (now - tr.born) / 160f;
            int a = (int) (0xE0 * (1 - p));
            line(g, x0 + tr.x0, y0 + tr.y0, x0 + tr.x1, y0 + tr.y1,
                    ArcadeFrame.withAlpha(tr.hit ? 0xFFF59D : 0xFFFFFF, a));
        }

        // Skull and bow in the foreground, bow aimed at the cursor.
        float bx = x0 + fw / 2f;
        float by = y0 + fh - 12;
        ArcadeFrame.itemIcon(g, skull, bx - 8, by - 4, 16);
        // Angle from the bow pivot to the cursor in screen coordinates, offset by 45 degrees
        // before rotating the bow icon.
        float ang = (float) Math.atan2(mouseY - by, mouseX - bx);
        g.pose().pushMatrix();
        g.pose().translate(bx, by - 6);
        g.pose().rotate(ang + 0.7853982f);
        // Shifting by -6 before the 0.75 scale centres the 12 px scaled icon on the pivot, so it
        // rotates about its middle.
        g.pose().translate(-6, -6);
        g.pose().scale(0.75f, 0.75f);
        g.item(bow, 0, 0);
        g.pose().popMatrix();

        // Arrow stock + hit tally.
        if (state == ArcadeGameScreen.State.PLAYING) {
            for (int i = 0; i < 3; i++) {
                float ax = x0 + 4 + i * 11;
                // Alpha only affects the dash drawn for a spent arrow.
                int alpha = i < arrows ? 0xFF : 0x40;
                if (i < arrows) {
                    ArcadeFrame.itemIcon(g, arrowStack, ax, y0 + fh - 13, 11);
                } else {
                    g.fill((int) ax + 2, y0 + fh - 8, (int) ax + 9, y0 + fh - 7,
                            ArcadeFrame.withAlpha(0x808080, alpha));
                }
            }
            for (int i = 0; i < 2; i++) {
                boolean hit = i < waveHits;
                // Two hit markers placed right to left, filled green for each hit this wave.
                int mx = x0 + fw - 8 - i * 9;
                int my = y0 + fh - 10;
                g.fill(mx - 3, my - 3, mx + 4, my + 4,
                        hit ? 0xFF39FF6A : 0x60FFFFFF);
            }
            // Wave banner.
            if (waveBannerMs >= 0 && now - waveBannerMs < 1100) {
                float p = (now - waveBannerMs) / 1100f;
                // Alpha stays full while (1-p)*3 >= 1, that is for the first ~733 ms, then fades
                // to 0 by 1100 ms.
                int a = (int) (255 * Math.min(1f, (1 - p) * 3f));
                ArcadeFrame.scaledText(g, field_22793, waveBanner, x0 + fw / 2f,
                        y0 + fh / 2f - 20, 1.4f,
                        ArcadeFrame.withAlpha(game.accent(), a), true);
            }
        }

        // Crosshair at the cursor while playing.
        if (state == ArcadeGameScreen.State.PLAYING && mouseX >= x0 && mouseX < x0 + fw
                && mouseY >= y0 && mouseY < y0 + fh) {
            int col = arrows > 0 ? 0xFFFF5252 : 0x80FFFFFF;
            g.fill(mouseX - 6, mouseY, mouseX - 2, mouseY + 1, col);
            g.fill(mouseX + 3, mouseY, mouseX + 7, mouseY + 1, col);
            g.fill(mouseX, mouseY - 6, mouseX + 1, mouseY - 2, col);
            g.fill(mouseX, mouseY + 3, mouseX + 1, mouseY + 7, col);
            g.outline(mouseX - 4, mouseY - 4, 9, 9, ArcadeFrame.withAlpha(col, 0x80));
        }
    }

    private void drawTarget(GuiGraphicsExtractor g, Target t, long now) {
        // Flap frame toggles every 90 ms for bats and 160 ms for phantoms, shifted by up to ~628
        // ms through the phase.
        boolean flap = ((now + (long) (t.phase * 100)) / (t.kind == Kind.BAT ? 90L : 160L)) % 2 == 0;
        PixelSprite sprite = t.kind == Kind.BAT
                ? (flap ? BAT_A : BAT_B)
                : (flap ? PHANTOM_A : PHANTOM_B);
        float px = t.kind == Kind.BAT ? 1.5f : 1.3f;
        boolean hit = t.hitMs >= 0;
        int body = hit ? 0xFF9E9E9E
                : (t.kind == Kind.BAT ? 0xFF4E342E : 0xFF3F5677);
        int eye = t.kind == Kind.BAT ? 0xFFFFEB3B : 0xFF7CFF5A;
        g.pose().pushMatrix();
        g.pose().translate(gx0 + t.x, gy0 + t.y);
        if (hit) {
            // Death drop: tumble downward with gravity.
            float fall = (now - t.hitMs) / 1000f;
            g.pose().translate(0, fall * fall * 140f);
            g.pose().rotate(fall * 9f);
        }
        g.pose().scale(px, px);
        // Centres the sprite on the target position after scaling.
        g.pose().translate(-sprite.width() / 2f, -sprite.height() / 2f);
        // Sprites face right, so they are mirrored when moving left; the 'g' and 'o' pixels take
        // the eye colour.
        sprite.draw(g, t.vx < 0, ch -> ch == 'g' || ch == 'o' ? eye : body);
        g.pose().popMatrix();
    }

    /** One-pixel-wide line drawn as a rotated thin fill. */
    private void line(GuiGraphicsExtractor g, float x0, float y0, float x1, float y1, int color) {
        // Rotates the pose so that a fill one pixel high along x reaches the end point; lines
        // shorter than half a pixel are skipped.
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.5f) return;
        var ps = g.pose();
        ps.pushMatrix();
        ps.translate(x0, y0);
        ps.rotate((float) Math.atan2(dy, dx));
        g.fill(0, 0, Math.round(len), 1, color);
        ps.popMatrix();
    }

    @Override
    protected String overDetail() {
        // Accuracy is a rounded percentage with zero shots mapped to 0, e.g. 12 hits from 20 shots
        // gives 60.
        int acc = shots == 0 ? 0 : Math.round(100f * totalHits / shots);
        return class_2561.method_43469("minigamesarcade.duck_hunt.detail",
                totalHits, 16, acc)
                .getString();
    }

    /**
     * Endpoints are field coordinates; born drives the fade and hit picks the brighter colour.
     */
    @Environment(EnvType.CLIENT)
    private record Tracer(float x0, float y0, float x1, float y1, long born, boolean hit) {
    }
}
