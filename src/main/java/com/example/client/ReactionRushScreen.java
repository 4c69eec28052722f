/*
 * Runs a ten-round reaction-time minigame inside the arcade screen. Each round beginRound picks a
 * challenge, a random wait and a mark position. tickGame then moves the round from WAIT to GO once
 * the wait has passed, and from GO to RESULT after a 1400 ms timeout. From RESULT it starts the
 * next round after 750 ms, or calls finish after the tenth. Key and mouse handlers end a round
 * early through react or falseStart, depending on the phase and the challenge kind. The results
 * and failed arrays, with round and phaseStartMs, are the state shared by the timing, input,
 * scoring and drawing code.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.ReactionRules;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.RenderPipelines;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import net.minecraft.class_6880;
import org.lwjgl.glfw.GLFW;

/**
 * Reaction Rush — ten rounds, each showing one of three challenges: a Creeper
 * whose fuse burns until it is clicked, a traffic light that waits for green,
 * or a target to be hit. A strip of boxes shows the outcome of every round.
 */
@Environment(EnvType.CLIENT)
public class ReactionRushScreen extends ArcadeGameScreen {

    /**
     * LIGHT is the only kind a key press can answer; CREEPER and TARGET need a left click on the
     * drawn mark.
     */
    private enum Kind { CREEPER, LIGHT, TARGET }
    /**
     * Each round runs WAIT, then GO, then RESULT, and a round can jump from WAIT straight to
     * RESULT on a false start.
     */
    private enum Phase { WAIT, GO, RESULT }

    private static final class_2960 CREEPER_TEX =
            class_2960.method_60656("textures/entity/creeper/creeper.png");

    /**
     * Holds -1 for an unplayed round, 1000 for any failed round, and otherwise the measured
     * milliseconds. average counts every entry of 0 or more, so each failure weighs as a 1000 ms
     * reaction.
     */
    private final long[] results = new long[10];
    /**
     * Colours the strip boxes red and blocks the perfect flag in finish.
     */
    private final boolean[] failed = new boolean[10];
    private int round;
    private Kind kind = Kind.LIGHT;
    private Phase phase = Phase.WAIT;
    /**
     * Marks when the current phase began; reaction time, fuse speed and every animation are
     * measured from it, so each phase change must reset it.
     */
    private long phaseStartMs;
    private long waitMs;

    /**
     * Mark centre in field-relative coordinates; the drawing code adds gx0/gy0 and the click test
     * uses them directly. tr is the unscaled radius.
     */
    private float tx, ty, tr;
    private String resultText = "";
    private int resultColor;
    private static final long RESULT_MS = 750L;

    /**
     * -1 means no miss marker is pending; otherwise a cross is drawn for 250 ms after this time.
     */
    private long missFlashMs = -1;
    private float missX, missY;
    private long lastTickSoundMs;

    public ReactionRushScreen(class_2338 cabinetPos) {
        super(cabinetPos, ArcadeGame.REACTION_RUSH);
    }

    @Override protected void layoutField(int screenW, int screenH) {
        // Picks the larger 240×176 field only when the screen is at least 400 wide and 262 tall.
        boolean big = screenH >= 262 && screenW >= 400;
        fw = big ? 240 : 200;
        fh = big ? 176 : 150;
    }

    @Override protected String startHintKey() { return "minigamesarcade.reaction_rush.start"; }

    @Override protected String hudCenter(long now) {
        // Clamped because round ends at 10 after the last result, which would otherwise read "11 /
        // 10".
        return class_2561.method_43469("minigamesarcade.reaction_rush.hud",
                Math.min(round + 1, 10), 10).getString();
    }

    @Override protected void resetGame() {
        round = 0;
        phase = Phase.WAIT;
        kind = Kind.LIGHT;
        resultText = "";
        for (int i = 0; i < 10; i++) {
            // -1 lets average, the strip and overDetail treat the round as not yet played.
            results[i] = -1;
            failed[i] = false;
        }
    }

    @Override protected void startGame(long now) {
        resetGame();
        beginRound(now);
    }

    private void beginRound(long now) {
        phase = Phase.WAIT;
        phaseStartMs = now;
        // 0.90–2.60 s of waiting before the tell.
        waitMs = 900L + (long) (random.nextDouble() * 1700.0);
        Kind[] kinds = Kind.values();
        Kind next = kinds[random.nextInt(kinds.length)];
        // A repeat of the previous kind is kept only half the time. This makes a repeat 1/6 likely
        // instead of 1/3, and since resetGame sets LIGHT, round one is LIGHT with that same 1/6
        // chance.
        if (next == kind && random.nextBoolean()) next = kinds[(next.ordinal() + 1) % kinds.length];
        kind = next;
        float margin = 24f;
        // With fw 200 the centre x falls in 24..176.
        tx = margin + random.nextFloat() * (fw - margin * 2f);
        // With fh 150 the centre y falls in 32..112, above the strip drawn at fh - 12.
        ty = margin + 8f + random.nextFloat() * (fh - margin * 2f - 22f);
        tr = kind == Kind.CREEPER ? 14f : 9f;
    }

    private void react(long now, boolean ok) {
        // Measured from the start of GO; on the timeout path this is about 1400.
        long rt = now - phaseStartMs;
        // Anything under 100 ms counts as a guess and fails. The too_fast text is used only when
        // such a press was otherwise valid.
        boolean fail = !ok || rt < 100L;
        results[round] = fail ? 1000L : rt;
        failed[round] = fail;
        phase = Phase.RESULT;
        phaseStartMs = now;
        if (fail) {
            resultText = class_2561.method_43471(rt < 100L && ok
                    ? "minigamesarcade.reaction_rush.too_fast"
                    : "minigamesarcade.reaction_rush.fail").getString();
            resultColor = 0xFFFF5252;
            playSound(class_3417.field_14624, 0.7f, 0.7f);
            shake(160, 2f);
        } else {
            resultText = rt + " ms";
            // Example: 320 ms is below 400 but not 250, so it is shown yellow with pitch 1.5. The
            // strip uses the same thresholds.
            resultColor = rt < 250 ? 0xFF39FF6A
                    : rt < 400 ? 0xFFFFD54F : 0xFFFFB74D;
            float pitch = rt < 250 ? 2.0f : rt < 400 ? 1.5f : 1.0f;
            playSound(class_3417.field_14622, pitch, 0.6f);
            // The light has no mark position, so the burst centres on the light instead.
            burst(kind == Kind.LIGHT ? fw / 2f : tx, kind == Kind.LIGHT ? fh / 2f - 6f : ty,
                    18, resultColor, 0.07f, 450L);
            if (rt < 250) {
                floatText(fw / 2f, fh / 2f + 20f,
                        class_2561.method_43471("minigamesarcade.reaction_rush.lightning").getString(),
                        ArcadeFrame.rainbow(now, 0f), 1.0f);
            }
        }
    }

    private void falseStart(long now) {
        results[round] = 1000L;
        failed[round] = true;
        phase = Phase.RESULT;
        phaseStartMs = now;
        resultText = class_2561.method_43471("minigamesarcade.reaction_rush.false_start").getString();
        resultColor = 0xFFFF5252;
        playSound(class_3417.field_14624, 0.6f, 0.8f);
        shake(200, 2.5f);
        flash(0xFF3030, 200, 70);
    }

    @Override protected void tickGame(long now) {
        long dt = now - phaseStartMs;
        switch (phase) {
            case WAIT -> {
                // Resetting lastTickSoundMs here makes the first fuse tick wait a full interval
                // after GO begins.
                if (dt >= waitMs) {
                    phase = Phase.GO;
                    phaseStartMs = now;
                    lastTickSoundMs = now;
                    switch (kind) {
                        case CREEPER -> playUi(class_3417.field_15057, 1.0f, 0.6f);
                        case LIGHT -> playSound(class_3417.field_14793, 2.0f, 0.6f);
                        case TARGET -> playSound(class_3417.field_15204, 1.6f, 0.5f);
                    }
                }
            }
            case GO -> {
                // creeper fuse ticks, accelerating as it burns
                if (kind == Kind.CREEPER) {
                    // Example: the interval is 260 ms at dt 0 and 160 ms at dt 600, and it stays
                    // at 60 ms from dt 1200 on. Pitch rises from 1.0 toward 2.0 over the same
                    // time.
                    long interval = Math.max(60, 260 - dt / 6);
                    if (now - lastTickSoundMs > interval) {
                        lastTickSoundMs = now;
                        playSound(class_3417.field_15204, 1.0f + dt / 1400f, 0.25f);
                    }
                }
                // The timeout applies to every kind, including the light; a late click after this
                // can no longer count.
                if (dt >= 1400L) {
                    if (kind == Kind.CREEPER) {
                        burst(tx, ty, 40, 0xFFE0E0E0, 0.12f, 600L);
                        burst(tx, ty, 20, 0xFF6BCB3C, 0.09f, 500L);
                        shake(380, 5f);
                        flash(0xFFFFFF, 220, 140);
                        playSound(class_3417.field_15047, 0.5f, 1.0f);
                    }
                    // react records the failure and sets its generic fail text, so the specific
                    // text must be assigned after it.
                    react(now, false);
                    resultText = class_2561.method_43471(kind == Kind.CREEPER
                            ? "minigamesarcade.reaction_rush.boom"
                            : "minigamesarcade.reaction_rush.too_slow").getString();
                }
            }
            case RESULT -> {
                if (dt >= RESULT_MS) {
                    round++;
                    // round stays at 10 once finished, which is why the HUD and the drawing code
                    // clamp it.
                    if (round >= 10) finish(now);
                    else beginRound(now);
                }
            }
        }
    }

    /**
     * Example: results 200, 300 and 1000 with the rest unplayed give 500. With nothing played it
     * returns 0.
     */
    private long average() {
        long sum = 0;
        int n = 0;
        for (long r : results) if (r >= 0) { sum += r; n++; }
        return n == 0 ? 0 : Math.round((double) sum / n);
    }

    private void finish(long now) {
        long avg = average();
        score = ReactionRules.scoreFor(avg);
        // perfect: ten clean rounds — no timeouts, no false starts, fast
        boolean allOk = true;
        // All ten flags are checked, but finish only runs after ten rounds, so every slot has been
        // played.
        for (boolean f : failed) allOk &= !f;
        // Needs every round clean and a mean under 300 ms; for example, 280 ms with one false
        // start is not perfect.
        perfect = allOk && avg < 300;
        finishRun();
    }

    @Override protected boolean gameKeyPressed(KeyEvent event) {
        int key = event.key();
        // Other keys return false so the base screen can still handle them.
        if (key != GLFW.GLFW_KEY_SPACE && key != GLFW.GLFW_KEY_ENTER) return false;
        long now = ArcadeFrame.now();
        // A key during WAIT is a false start only for the light. For the creeper and target it is
        // swallowed without penalty, since those rounds are answered by clicking.
        if (phase == Phase.WAIT) {
            if (kind == Kind.LIGHT) falseStart(now);
            return true;
        }
        // Keys during GO on creeper or target rounds, and during RESULT, are consumed with no
        // effect.
        if (phase == Phase.GO && kind == Kind.LIGHT) react(now, true);
        return true;
    }

    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        // fx and fy are field-relative, so only left clicks inside the field are handled here.
        if (button != 0 || fx < 0 || fy < 0 || fx >= fw || fy >= fh) return false;
        long now = ArcadeFrame.now();
        if (phase == Phase.WAIT) {
            // Unlike keys, a click during WAIT is a false start for every kind.
            falseStart(now);
            return true;
        }
        // Clicks during RESULT are consumed but ignored.
        if (phase != Phase.GO) return true;
        if (kind == Kind.LIGHT) {
            react(now, true);
            return true;
        }
        // creeper / target: must click on the drawn, scaled mark
        float r = tr * targetScale(now - phaseStartMs);
        double dx = fx - tx, dy = fy - ty;
        if (dx * dx + dy * dy <= (r + 2f) * (r + 2f)) {
            react(now, true);
        } else {
            // A miss does not end the round; the GO timer keeps running.
            missFlashMs = now;
            missX = (float) fx;
            missY = (float) fy;
            playSound(class_3417.field_14708, 0.6f, 0.4f);
        }
        return true;
    }

    /** Current scale of the target/creeper, for hit-testing and art. */
    private float targetScale(long dt) {
        if (kind == Kind.CREEPER) {
            // The creeper swells from 1.0 to 1.35 times over the 1400 ms fuse.
            return 1f + 0.35f * clamp01(dt / 1400f);
        }
        float pop = clamp01(dt / 120f);
        // The target pops in over 120 ms through easeOutBack. It is then multiplied by a factor
        // that shrinks linearly to 0.75 at the timeout.
        return easeOutBack(pop) * (1f - 0.25f * clamp01(dt / 1400f));
    }

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0, y0 = gy0;
        boolean go = state == State.PLAYING && phase == Phase.GO;

        // traffic-light mode floods the field green the instant it's green
        int bg = go && kind == Kind.LIGHT ? 0xFF062010 : 0xFF0A0614;
        g.fill(x0, y0, x0 + fw, y0 + fh, bg);
        // Six nested outlines, each 10 px further in, with alpha rising from 8 to 18.
        for (int i = 0; i < 6; i++) {
            int a = 8 + i * 2;
            int inset = i * 10;
            g.outline(x0 + inset, y0 + inset, fw - inset * 2, fh - inset * 2,
                    ArcadeFrame.withAlpha(game.accent(), a));
        }

        if (state == State.PLAYING) {
            long dt = now - phaseStartMs;
            switch (kind) {
                case CREEPER -> drawCreeper(g, now, dt);
                case LIGHT -> drawLight(g, now, dt);
                case TARGET -> drawTarget(g, now, dt);
            }

            // phase text
            if (phase == Phase.WAIT) {
                // The light draws its own hint under the lamp, so the shared wait text is skipped
                // for it.
                if (kind != Kind.LIGHT) {
                    float pulse = 0.5f + 0.5f * (float) Math.sin(now / 160.0);
                    ArcadeFrame.scaledText(g, field_22793,
                            class_2561.method_43471("minigamesarcade.reaction_rush.wait").getString(),
                            x0 + fw / 2f, y0 + fh / 2f - 10f, 1.4f,
                            ArcadeFrame.lerpColor(0xFFFF8080, 0xFFFFFFFF, pulse), true);
                    String hint = class_2561.method_43471(kind == Kind.CREEPER
                            ? "minigamesarcade.reaction_rush.hint_creeper"
                            : "minigamesarcade.reaction_rush.hint_target").getString();
                    g.centeredText(field_22793, hint, x0 + fw / 2, y0 + fh / 2 + 8, 0xFF8A93A8);
                }
            }
            if (phase == Phase.RESULT) {
                // The result text starts at 1.6× size and settles to 1.0× over 160 ms.
                float p = clamp01(dt / 160.0f);
                ArcadeFrame.scaledText(g, field_22793, resultText, x0 + fw / 2f, y0 + 14,
                        1.0f + 0.6f * (1f - p), resultColor, true);
            }

            if (missFlashMs >= 0 && now - missFlashMs < 250) {
                // Alpha fades from 192 to 0 over the 250 ms window; the two fills form a 7 px
                // cross.
                int a = (int) (192 * (1f - (now - missFlashMs) / 250f));
                g.fill(x0 + (int) missX - 3, y0 + (int) missY, x0 + (int) missX + 4, y0 + (int) missY + 1,
                        ArcadeFrame.withAlpha(0xFFFF5252, a));
                g.fill(x0 + (int) missX, y0 + (int) missY - 3, x0 + (int) missX + 1, y0 + (int) missY + 4,
                        ArcadeFrame.withAlpha(0xFFFF5252, a));
            }
        } else {
            // idle preview: the three challengers bob side by side
            float bob = (float) Math.sin(now / 300.0) * 2f;
            // All three sample graphics share one centre line; the light and target sit 52 px
            // either side of the creeper.
            int cy = y0 + fh / 2 + 34;
            lightGraphic(g, x0 + fw / 2 - 52, cy - 14 + (int) bob, 0.55f, (now / 700) % 2 == 0);
            creeperFace(g, x0 + fw / 2f, cy - bob, 9f, 0);
            targetGraphic(g, x0 + fw / 2f + 52, cy + bob, 8f);
        }

        // streak strip: one box per round, at a glance
        int boxW = 14, gap = 3;
        // 10 × 14 + 9 × 3 = 167 px, which is centred under the field.
        int total = 10 * boxW + 9 * gap;
        int bx = x0 + fw / 2 - total / 2;
        int by = y0 + fh - 12;
        for (int i = 0; i < 10; i++) {
            int x = bx + i * (boxW + gap);
            long r = results[i];
            int col;
            if (r < 0) {
                // The box for the current round blinks between alpha 96 and 48, switching every
                // 300 ms.
                col = i == round && state == State.PLAYING
                        ? ArcadeFrame.withAlpha(0xFFFFFF, (now / 300) % 2 == 0 ? 96 : 48)
                        : 0x30FFFFFF;
            } else if (failed[i]) {
                col = 0xFFFF5252;
            } else {
                col = r < 250 ? 0xFF39FF6A : r < 400 ? 0xFFFFD54F : 0xFFFFB74D;
            }
            g.fill(x, by, x + boxW, by + 8, ArcadeFrame.withAlpha(col, 80));
            g.outline(x, by, boxW, 8, col);
        }

        // running average in the top-left corner
        if (state == State.PLAYING && round > 0) {
            String avg = class_2561.method_43469("minigamesarcade.reaction_rush.avg", average()).getString();
            var pose = g.pose();
            pose.pushMatrix();
            pose.translate(x0 + 4, y0 + 4);
            pose.scale(0.7f, 0.7f);
            g.text(field_22793, avg, 0, 0, 0xFF8A93A8, true);
            pose.popMatrix();
        }
    }

    private void drawLight(GuiGraphicsExtractor g, long now, long dt) {
        // min(round, 9) keeps the index valid after round reaches 10. The lamp stays green through
        // a successful result.
        boolean green = phase == Phase.GO || (phase == Phase.RESULT
                && !failed[Math.min(round, 9)]);
        int cx = gx0 + fw / 2, top = gy0 + 22;
        lightGraphic(g, cx - 14, top, 1.0f, green);
        String label = class_2561.method_43471(phase == Phase.WAIT
                ? "minigamesarcade.reaction_rush.hint_light"
                : "minigamesarcade.reaction_rush.go").getString();
        int col = phase == Phase.WAIT ? 0xFF8A93A8 : 0xFF39FF6A;
        // The label is hidden during RESULT, so it does not compete with the result text.
        if (phase != Phase.RESULT) g.centeredText(field_22793, label, cx, top + 90, col);
    }

    private void lightGraphic(GuiGraphicsExtractor g, int x, int y, float scale, boolean green) {
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(scale, scale);
        // All coordinates are local units before the scale is applied; this fill is the post below
        // the 28×76 housing.
        g.fill(12, 76, 16, 86, 0xFF2A2A34);
        g.fill(0, 0, 28, 76, 0xFF15151C);
        g.outline(0, 0, 28, 76, 0xFF3A3A48);
        int red = green ? 0xFF3A0E0E : 0xFFFF3030;
        int amber = 0xFF3A2A0A;
        int grn = green ? 0xFF39FF6A : 0xFF0E2A14;
        // lit lamp glows
        if (!green) ArcadeFrame.disc(g, 14, 14, 13, 0x40FF3030);
        else ArcadeFrame.disc(g, 14, 62, 14, 0x5039FF6A);
        ArcadeFrame.disc(g, 14, 14, 9, red);
        ArcadeFrame.disc(g, 14, 38, 9, amber);
        ArcadeFrame.disc(g, 14, 62, 9, grn);
        ArcadeFrame.disc(g, 11, 11, 2.5f, 0x60FFFFFF);
        ArcadeFrame.disc(g, 11, 59, 2.5f, 0x60FFFFFF);
        pose.popMatrix();
    }

    private void drawCreeper(GuiGraphicsExtractor g, long now, long dt) {
        // Nothing is drawn during WAIT, and after a failed round the creeper stays hidden.
        if (phase == Phase.WAIT) return;
        if (phase == Phase.RESULT && failed[Math.min(round, 9)]) return;
        float s = phase == Phase.GO ? targetScale(dt) : 1f;
        int whiteA = 0;
        if (phase == Phase.GO) {
            // the fuse: whole-body flash that quickens as the boom nears
            long period = Math.max(70, 300 - dt / 5);
            whiteA = (now / period) % 2 == 0
                    ? (int) (48 + 144 * clamp01(dt / 1400f)) : 0;
        }
        creeperFace(g, gx0 + tx, gy0 + ty, tr * s, whiteA);
    }

    private void creeperFace(GuiGraphicsExtractor g, float cx, float cy, float half, int whiteA) {
        // A minimum of 2 px keeps the face visible even at tiny sizes.
        int size = Math.max(2, Math.round(half * 2));
        int x = Math.round(cx - size / 2f), y = Math.round(cy - size / 2f);
        // A translucent shadow extends 2 px beyond the face on every side.
        g.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0x60000000);
        g.blit(RenderPipelines.GUI_TEXTURED, CREEPER_TEX,
                x, y, 8f, 8f, size, size, 8, 8, 64, 32);
        if (whiteA > 0) g.fill(x, y, x + size, y + size, ArcadeFrame.withAlpha(0xFFFFFF, whiteA));
    }

    private void drawTarget(GuiGraphicsExtractor g, long now, long dt) {
        // The target appears only during GO, so it disappears as soon as a result is recorded.
        if (phase != Phase.GO) return;
        float s = targetScale(dt);
        targetGraphic(g, gx0 + tx, gy0 + ty, tr * s);
        // patience bar under the target: drains as time runs out
        float left = 1f - clamp01(dt / 1400f);
        // Example: with tr 9 at dt 700, left is 0.5, giving a bar 9 px wide.
        int w = (int) (tr * 2f * left);
        int x = Math.round(gx0 + tx - tr);
        int y = Math.round(gy0 + ty + tr + 3f);
        g.fill(x, y, x + w, y + 1, ArcadeFrame.withAlpha(0xFFFFD54F, 192));
    }

    private void targetGraphic(GuiGraphicsExtractor g, float cx, float cy, float r) {
        // Skips drawing while the radius is at or below half a pixel.
        if (r <= 0.5f) return;
        ArcadeFrame.disc(g, cx, cy, r + 1.5f, 0x80000000);
        ArcadeFrame.disc(g, cx, cy, r, 0xFFFF3030);
        ArcadeFrame.disc(g, cx, cy, r * 0.72f, 0xFFFFFFFF);
        ArcadeFrame.disc(g, cx, cy, r * 0.45f, 0xFFFF3030);
        ArcadeFrame.disc(g, cx, cy, r * 0.18f, 0xFFFFFFFF);
    }

    @Override protected String overDetail() {
        long best = Long.MAX_VALUE;
        int fails = 0;
        for (int i = 0; i < 10; i++) {
            // Best counts only clean rounds; failed rounds, which store 1000, are tallied
            // separately.
            if (results[i] >= 0 && !failed[i]) best = Math.min(best, results[i]);
            if (failed[i]) fails++;
        }
        return class_2561.method_43469("minigamesarcade.reaction_rush.detail",
                average(), best == Long.MAX_VALUE ? "-" : String.valueOf(best), fails).getString();
    }
}
