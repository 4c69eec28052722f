/*
 * Runs the Flappy Phantom minigame on top of ArcadeGameScreen, split into input, a fixed-step
 * simulation and rendering. Key presses and mouse clicks call flap(), which starts the flight from
 * GET_READY and sets an upward speed. tickGame turns real elapsed time into 4 ms step() calls.
 * Each step moves the phantom, spawns and culls pillars, awards points, and hands collisions to
 * die() and land(); finishRun() follows 650 ms after landing. drawField blends the previous and
 * current step values by the leftover time and draws everything in a view space 144 units tall.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.FlappyRules;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.RenderPipelines;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/** Flappy Phantom: side-scrolling flapper through endless themed pillars. */
@Environment(EnvType.CLIENT)
public class FlappyPhantomScreen extends ArcadeGameScreen {
    /**
     * Every sprite comes from this one texture; the blits pass AW x AH as the texture size, so u
     * and v are plain pixel offsets.
     */
    private static final class_2960 ATLAS = class_2960.method_60655("minigamesarcade", "textures/gui/flappy_phantom.png");
    // 128x64 atlas: phantom frames (32x16 each) along v=0; pillar bodies and caps at v=16;
    // ground tiles and the moon at v=32; clouds at v=48.
    private static final int AW = 128, AH = 64;
    /**
     * Ping-pongs through frames 0, 1, 2, 1; drawPhantom keeps frame 3 for the furled-wing pose.
     */
    private static final int[] WING_CYCLE = {0, 1, 2, 1};   // wing frame indices
    /**
     * Hill heights in view units above the ground line at 130; they repeat every 24 hills, which
     * is 288 units.
     */
    private static final int[] HILLS = {14, 22, 18, 30, 26, 12, 20, 34, 24, 16, 28, 19, 13, 25, 31, 17, 21, 27, 15, 23, 29, 18, 26, 20};
    private static final int HILL_W = 12;
    /**
     * Star positions come from the fixed seed in the constructor, so the sky is the same on every
     * screen.
     */
    private static final int STARS = 40;

    /**
     * GET_READY lasts until the first flap; a pillar hit leads to DYING, and a ground hit goes
     * straight to LANDED.
     */
    private enum Phase { GET_READY, FLYING, DYING, LANDED }

    /** A pillar pair: index fixes its horizontal position regardless of which are alive. */
    private record Pillar(int index, float gapCenter, float gap, int theme) {
        /**
         * Track x of the pillar's left edge: the first one sits at 202 and each later one 92
         * further, so index 3 is at 478; pillars are 26 wide.
         */
        float left() { return 202f + index * 92f; }
    }

    /**
     * Kept in ascending index order; ensurePillars appends at the end and culls from behind.
     */
    private final List<Pillar> pillars = new ArrayList<>();
    private final float[] starX = new float[STARS], starY = new float[STARS];

    // Everything below advances in fixed 4ms steps; drawField() interpolates.
    private Phase phase = Phase.GET_READY;
    /**
     * y is the phantom's vertical center; its hitbox reaches 4 units above and below it.
     */
    private float y, vy, angle;            // view px, view px/ms, degrees
    /**
     * The phantom is drawn at view x 52, so its track x is dist + 52.
     */
    private double dist, decor;            // phantom track x; decor also drifts while waiting
    /**
     * Values from before the latest step, used by drawField to interpolate.
     */
    private float prevY, prevAngle;
    private double prevDist, prevDecor;
    /**
     * acc holds real milliseconds not yet simulated; it stays under 4 once tickGame returns
     * normally.
     */
    private double simMs, acc;
    private long lastMs;
    private double flapBoostUntil;         // faster wing animation until this sim time, ms
    /**
     * -1 means no landing has happened yet; hitAt uses the same marker.
     */
    private double landedAt = -1;
    /**
     * Index of the next pillar to score; it also picks the current theme.
     */
    private int nextScoreIndex;
    private int flaps;
    /**
     * Stops key auto-repeat from flapping again before the key is released.
     */
    private boolean flapHeld;
    private double hitAt = -1;

    public FlappyPhantomScreen(class_2338 cabinetPos) {
        super(cabinetPos, ArcadeGame.FLAPPY_PHANTOM);
        Random rand = new Random(7);
        for (int i = 0; i < STARS; i++) {
            starX[i] = rand.nextFloat() * 400f;
            starY[i] = 4 + rand.nextFloat() * 92f;
        }
    }

    @Override
    protected void layoutField(int screenW, int screenH) {
        // The big field is 250x176, giving scale 176/144 ≈ 1.22; the small one is 210x150, giving
        // about 1.04.
        boolean big = screenH >= 262 && screenW >= 400;
        fw = big ? 250 : 210;
        fh = big ? 176 : 150;
    }

    @Override
    protected String startHintKey() { return "minigamesarcade.flappy_phantom.start"; }

    @Override
    protected String hudCenter(long now) {
        // The theme follows nextScoreIndex, so the banner changes as soon as the pillar before a
        // theme boundary is scored.
        return class_2561.method_43471("minigamesarcade.flappy_phantom.theme." + FlappyRules.theme(nextScoreIndex)).getString();
    }

    @Override
    protected String overDetail() {
        return class_2561.method_43469("minigamesarcade.flappy_phantom.detail", score, flaps).getString();
    }

    @Override
    protected void resetGame() {
        pillars.clear();
        phase = Phase.GET_READY;
        // Same height as the center of the GET_READY bob, so flight starts where the bobbing was.
        prevY = y = 58.5f;
        vy = 0;
        prevAngle = angle = 0;
        prevDist = dist = 0;
        simMs = acc = 0;
        lastMs = ArcadeFrame.now();
        flapBoostUntil = 0;
        landedAt = -1;
        hitAt = -1;
        nextScoreIndex = 0;
        flaps = 0;
        flapHeld = false;
    }

    @Override
    protected void startGame(long now) {
        resetGame();
        // Restart the clock so time spent before the start isn't simulated.
        lastMs = now;
    }

    // ---- Input -----------------------------------------------------------------------------------

    private float scale() { return fh / 144f; }
    /**
     * View width in unscaled units; for example 250 / (176/144) ≈ 204.5.
     */
    private float viewW() { return fw / scale(); }

    @Override
    protected boolean gameKeyPressed(KeyEvent event) {
        int key = event.key();
        // Flap keys are Space, W, Up, or whatever the option key bindings field_1903 and
        // field_1894 match through method_1417.
        boolean flapKey = key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_UP
                || field_22787.field_1690.field_1903.method_1417(event.key(), event.scancode())
                || field_22787.field_1690.field_1894.method_1417(event.key(), event.scancode());
        if (!flapKey) return false;
        // Only the first press flaps; gameKeyReleased clears flapHeld again.
        if (!flapHeld) {
            flapHeld = true;
            flap();
        }
        return true;
    }

    @Override
    protected boolean gameKeyReleased(KeyEvent event) {
        int key = event.key();
        if (key != GLFW.GLFW_KEY_SPACE && key != GLFW.GLFW_KEY_W && key != GLFW.GLFW_KEY_UP
                && !field_22787.field_1690.field_1903.method_1417(event.key(), event.scancode())
                && !field_22787.field_1690.field_1894.method_1417(event.key(), event.scancode())) return false;
        flapHeld = false;      // re-arm flapping for the next press
        return true;
    }

    @Override
    protected boolean gameMouseClicked(double fx, double fy, int button) {
        // Only buttons 0 and 1 count; clicks have no hold guard, so each click flaps.
        if (button != 0 && button != 1) return false;
        flap();
        return true;
    }

    private void flap() {
        // The first flap starts the flight; once dying or landed, flaps are ignored.
        if (phase == Phase.GET_READY) phase = Phase.FLYING;
        if (phase != Phase.FLYING) return;
        // vy is set, not added to, so each flap gives the same climb: at 0.00055 gravity it rises
        // about 19 units over roughly 264 ms.
        vy = -0.145f;
        flapBoostUntil = simMs + 260;
        flaps++;
        playUi(class_3417.field_14869, 1.25f + random.nextFloat() * 0.2f, 0.55f);
        float s = scale();
        // Particle positions are in field pixels, so view coordinates are multiplied by scale.
        burst(44 * s, (y + 2) * s, 3, 0x80C8D6FF, 0.02f, 260);
    }

    // ---- Fixed-step simulation ---------------------------------------------------------------------

    @Override
    protected void tickGame(long now) {
        // Limits elapsed time to 0..100 ms, so a stall runs at most 25 steps.
        double frame = Math.max(0, Math.min(100, now - lastMs)); // clamp spiky frames
        lastMs = now;
        acc += frame;
        // For example, acc 3 plus a 10 ms frame gives 13: three steps run and 1 ms carries over.
        while (acc >= 4.0) {
            acc -= 4.0;
            step(4f);
            // Returns as soon as the run finishes, leaving the rest of acc unsimulated.
            if (phase == Phase.LANDED && simMs - landedAt > 650) {
                finishRun();
                return;
            }
        }
    }

    private void step(float dt) {
        // Saved before anything changes, so interpolation spans exactly this step.
        prevY = y; prevAngle = angle; prevDist = dist; prevDecor = decor;
        simMs += dt;
        switch (phase) {
            case GET_READY -> {
                // Bob in place while the scenery keeps drifting.
                y = 58.5f + (float) Math.sin(simMs / 260.0) * 3;
                decor += 0.03 * dt;
            }
            case FLYING -> {
                float speed = FlappyRules.speed(score);
                // Gravity adds 0.00055 per ms, up to a terminal fall speed of 0.3 units/ms.
                vy = Math.min(0.3f, vy + 0.00055f * dt);
                y += vy * dt;
                dist += speed * dt;
                decor += speed * dt;
                // Ceiling at y = 4: any upward speed is cancelled there rather than letting the
                // phantom leave the view.
                if (y < 4) { y = 4; vy = Math.max(vy, 0); }
                ensurePillars();
                checkScore();
                // The ground line is 130 and the phantom's bottom is y + 4; the ground check runs
                // before the pillar check.
                if (y + 4 >= 130) die(false);
                else if (hitsPillar()) die(true);
            }
            case DYING -> {
                // Dying uses stronger gravity and a higher terminal speed than normal flight.
                vy = Math.min(0.36f, vy + 0.000715f * dt);
                y += vy * dt;
                if (y + 4 >= 130) land();
            }
            case LANDED -> { /* waiting out the finish animation */ }
        }
        // Tilt: nose down once hit, up when climbing, steeper as the fall speeds up.
        float target;
        if (phase == Phase.DYING || phase == Phase.LANDED) target = 90f;
        else if (phase == Phase.GET_READY) target = 0;
        else target = vy < 0 ? -24f : Math.min(80f, (vy / 0.3f) * (vy / 0.3f) * 110f);
        // Turning upward moves 10% of the way per 4 ms step, turning downward only 3.2%, so the
        // nose snaps up and sags slowly.
        float rate = target < angle ? 0.025f : 0.008f;
        angle += (target - angle) * Math.min(1, rate * dt);
    }

    private void ensurePillars() {
        // Pillars are created until one starts past the view's right edge plus one pillar spacing.
        double horizon = dist + viewW() + 92.0;
        int next = pillars.isEmpty() ? 0 : pillars.get(pillars.size() - 1).index() + 1;
        while (true) {
            Pillar probe = new Pillar(next, 0, 0, 0);
            if (probe.left() > horizon) break;
            float gap = FlappyRules.gap(next);
            // Keeps the gap at least 14 units below the top and 10 above the ground; for example
            // gap 40 gives centers from 34 to 100.
            float lo = gap / 2 + 14, hi = 130f - gap / 2 - 10;
            float c = lo + random.nextFloat() * (hi - lo);
            if (!pillars.isEmpty()) {
                // Keep pairs close enough that every gap is reachable.
                float prev = pillars.get(pillars.size() - 1).gapCenter();
                // Clamps the center to within 52 of the previous pillar's center.
                c = Math.max(prev - 52f, Math.min(prev + 52f, c));
            }
            pillars.add(new Pillar(next, c, gap, FlappyRules.theme(next)));
            next++;
        }
        // A pillar is dropped once its right edge is more than 40 units left of the view's left
        // edge (track x dist).
        pillars.removeIf(p -> p.left() + 26f + 40f < dist);
    }

    private void checkScore() {
        double px = dist + 52.0;
        for (Pillar p : pillars) {
            // Scores when the phantom's center passes the pillar's right edge; the index match
            // makes each pillar score only once.
            if (p.index() == nextScoreIndex && p.left() + 26f < px) {
                nextScoreIndex++;
                float s = scale();
                addScore(1, 52f * s, (y - 12) * s, 0xFF3EF0FF);
                playUi(class_3417.field_15224, 1.0f, 0.45f);
                // Every tenth pillar starts a new theme, announced by name.
                if (nextScoreIndex % 10 == 0) {
                    String name = class_2561.method_43471("minigamesarcade.flappy_phantom.theme." + FlappyRules.theme(nextScoreIndex)).getString();
                    floatText(fw / 2f, fh * 0.30f, name, 0xFFFFD54F, 1.0f);
                    playSound(class_3417.field_14725, 1.5f, 0.5f);
                }
            }
        }
    }

    private boolean hitsPillar() {
        // Horizontally the hitbox spans 52 ± 10; vertically it is y ± 4.
        float x0 = 42f, x1 = 62f;   // phantom hitbox, view x
        for (Pillar p : pillars) {
            float left = (float) (p.left() - dist);
            // Pillars that don't overlap the hitbox horizontally are skipped.
            if (x1 <= left || x0 >= left + 26f) continue;
            float gTop = p.gapCenter() - p.gap() / 2, gBot = p.gapCenter() + p.gap() / 2;
            // It is a hit when the phantom's top is above the gap top or its bottom is below the
            // gap bottom.
            if (y - 4 < gTop || y + 4 > gBot) return true;
        }
        return false;
    }

    /**
     * A pillar hit falls through DYING first; a ground hit lands at once.
     */
    private void die(boolean pillar) {
        hitAt = simMs;
        float s = scale();
        playUi(class_3417.field_15149, 1.0f, 0.7f);
        shake(260, 3);
        flash(0xFFFFFF, 140, 120);
        burst(52f * s, y * s, 14, 0xFF8FA3CF, 0.06f, 500);
        if (pillar) {
            phase = Phase.DYING;
            vy = -0.07f;   // brief upward bounce before falling
        } else {
            land();
        }
    }

    private void land() {
        // 126 puts the hitbox bottom exactly on the ground line.
        y = 126f;
        vy = 0;
        phase = Phase.LANDED;
        landedAt = simMs;
        float s = scale();
        playUi(class_3417.field_14974, 1.0f, 0.7f);
        shake(160, 1.5f);
        burst(52f * s, 130f * s, 10, 0xFF9E9E9E, 0.04f, 400);
    }

    // ---- Render ----------------------------------------------------------------------------------

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // Before play begins, the wall clock drives the scenery and bobbing, because tickGame
        // isn't advancing it.
        if (state != State.PLAYING && phase == Phase.GET_READY) {
            prevDecor = decor = (now % 1_000_000L) * 0.03; // idle drift
            prevY = y = 58.5f + (float) Math.sin(now / 260.0) * 3;
        }
        // Fraction of the next step already elapsed; for example acc 2 gives 0.5, halfway between
        // the previous and current values.
        float a = state == State.PLAYING ? (float) Math.max(0, Math.min(1, acc / 4.0)) : 1f;
        float py = prevY + (y - prevY) * a;
        float ang = prevAngle + (angle - prevAngle) * a;
        // Local interpolated copies shadow the fields for the rest of the drawing.
        double dist = prevDist + (this.dist - prevDist) * a;
        double decor = prevDecor + (this.decor - prevDecor) * a;
        float s = scale();
        float vw = viewW();

        // Sky
        int x0 = gx0, y0 = gy0;
        g.fillGradient(x0, y0, x0 + fw, y0 + fh, 0xFF070B24, 0xFF2B1B4E);

        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        // From here on, all coordinates are view units: 144 tall, with the ground at 130.
        g.pose().scale(s, s);

        float wrap = 400f;
        // Stars: slow parallax drift with a time-based twinkle
        for (int i = 0; i < STARS; i++) {
            // Stars drift at 5% of decor and wrap every 400 units; the ×4 keeps quarter-unit
            // precision through the long floorMod.
            float sx = Math.floorMod((long) ((starX[i] - decor * 0.05) * 4), (long) (wrap * 4)) / 4f;
            if (sx > vw) continue;
            // A star shows bright white in each 300 ms slot where (slot + 7i) is divisible by 11.
            boolean tw = (now / 300 + i * 7) % 11 == 0;
            int col = tw ? 0xFFFFFFFF : (i % 3 == 0 ? 0xC0FFF3C8 : 0x80FFFFFF);
            g.fill((int) sx, (int) starY[i], (int) sx + 1, (int) starY[i] + 1, col);
        }
        // Moon
        {
            // The moon drifts at 1% of decor and wraps across vw + 40 so it can re-enter from the
            // right.
            float mx = (float) ((vw * 0.7) - (decor * 0.01) % (vw + 40));
            if (mx < -30) mx += vw + 40;
            sprite(g, 64, 32, 24, 24, mx, 10, 0xFFFFFFFF);
        }
        // Clouds then hills, parallaxed
        clouds(g, decor * 0.15, vw, 0, 18, 150, 0x50C8C8FF); // large
        clouds(g, decor * 0.35, vw, 1, 46, 190, 0x70D8D8FF); // small
        // Hills
        {
            double hx = decor * 0.5;
            int first = (int) Math.floor(hx / HILL_W);
            // Hills scroll at half of decor, starting from the hill under the view's left edge.
            for (int k = first; k * HILL_W - hx < vw; k++) {
                // floorMod keeps the pattern index valid for negative k.
                int h = HILLS[Math.floorMod(k, HILLS.length)];
                float lx = (float) (k * HILL_W - hx);
                g.pose().pushMatrix();
                g.pose().translate(lx, 0f);
                g.fill(0, 130 - h, HILL_W, 130, 0xFF160E2A);
                g.fill(0, 130 - h, HILL_W, 130 - h + 1, 0xFF24183E);
                g.pose().popMatrix();
            }
        }

        // Pillars
        for (Pillar p : pillars) {
            float left = (float) (p.left() - dist);
            // The extra 4 units cover the cap overhang past the 26-wide body.
            if (left > vw || left + 26f + 4 < 0) continue;
            drawPillar(g, p, left);
        }
        // Ground strip in the current theme
        {
            int gt = FlappyRules.theme(nextScoreIndex);
            // Ground tiles move at the full decor rate, so while flying they scroll with the
            // pillars; they wrap every 16 units.
            float gx = (float) -(decor % 16);
            for (float x = gx; x < vw; x += 16) {
                sprite(g, gt * 16, 32, 16, 16, x, 130f, 0xFFFFFFFF);
            }
        }

        // Phantom
        drawPhantom(g, py, ang);

        g.pose().popMatrix();

        // Text is drawn in field pixels, after the scaled pose has been popped.
        if (state == State.PLAYING) {
            if (phase == Phase.GET_READY) {
                boolean blink = (now / 450) % 2 == 0;
                ArcadeFrame.scaledText(g, field_22793, class_2561.method_43471("minigamesarcade.flappy_phantom.get_ready").getString(), x0 + fw / 2f, y0 + fh * 0.22f, 1.6f, 0xFFFFD54F, true);
                if (blink) ArcadeFrame.scaledText(g, field_22793, class_2561.method_43471("minigamesarcade.flappy_phantom.tap").getString(), x0 + fw / 2f, y0 + fh * 0.62f, 0.8f, 0xFFE6ECFF, true);
            } else {
                ArcadeFrame.scaledText(g, field_22793, String.valueOf(score), x0 + fw / 2f, y0 + 8, 2.0f, 0xFFFFFFFF, true);
            }
        }
    }

    private void clouds(GuiGraphicsExtractor g, double offset, float vw, int kind, float y, float spacing, int color) {
        int w = kind == 0 ? 48 : 32, h = kind == 0 ? 16 : 12, u = kind == 0 ? 0 : 48;
        double span = spacing;
        // Starts from the first cloud whose right edge can still reach the view.
        int first = (int) Math.floor((offset - w) / span);
        for (int k = first; k * span - offset < vw; k++) {
            float cx = (float) (k * span - offset);
            // Each cloud gets a fixed vertical offset of −8 to +8 units from its index.
            float cy = y + (Math.floorMod(k * 37, 5) - 2) * 4;
            sprite(g, u, 48, w, h, cx, cy, color);
        }
    }

    private void drawPillar(GuiGraphicsExtractor g, Pillar p, float left) {
        int w = 26;
        // The gap edges are rounded to whole pixels, so body and cap tiles line up.
        int top = Math.round(p.gapCenter() - p.gap() / 2);
        int bottom = Math.round(p.gapCenter() + p.gap() / 2);
        int bu = p.theme() * 16;
        int cu = 64 + p.theme() * 16;
        g.pose().pushMatrix();
        g.pose().translate(left, 0f);
        // The upper body tiles upward from the cap until above the view; the lower body tiles
        // downward to the ground line.
        for (int ty = top - 16; ty > -16; ty -= 16) tileRow(g, bu, 16, ty, w, 16);
        for (int ty = bottom; ty < 130; ty += 16) tileRow(g, bu, 16, ty, w, 16);
        g.fill(w - 4, -2, w, top, 0x40000000); // right-edge depth
        g.fill(w - 4, bottom, w, 130, 0x40000000);
        // Caps are 8 tall and 30 wide, drawn from x −2, so they overhang the body by 2 on each
        // side.
        tileRow(g, cu, 16, top - 8, w + 4, 8, -2);
        tileRow(g, cu, 16, bottom, w + 4, 8, -2);
        g.pose().popMatrix();
    }

    private void tileRow(GuiGraphicsExtractor g, int u, int v, int y, int w, int h) { tileRow(g, u, v, y, w, h, 0); }

    private void tileRow(GuiGraphicsExtractor g, int u, int v, int y, int w, int h, int x) {
        for (int xx = 0; xx < w; xx += 16) {
            // The last tile is clipped to the width that remains; a 30-wide row draws 16 then 14.
            int ww = Math.min(16, w - xx);
            g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x + xx, y, u, v, ww, h, ww, h, AW, AH);
        }
    }

    private void sprite(GuiGraphicsExtractor g, int u, int v, int w, int h, float x, float y, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, 0, 0, u, v, w, h, w, h, AW, AH, color);
        g.pose().popMatrix();
    }

    private void drawPhantom(GuiGraphicsExtractor g, float py, float angleDeg) {
        int frame;
        if (phase == Phase.DYING || phase == Phase.LANDED) {
            frame = 3; // furled wings
        } else {
            // Wings beat at a 55 ms period during the flap boost and 130 ms otherwise.
            double period = simMs < flapBoostUntil ? 55 : 130;
            frame = WING_CYCLE[(int) (simMs / period % WING_CYCLE.length)];
        }
        int tint = 0xFFFFFFFF;
        // For 300 ms after a hit, the phantom flickers red in alternating 60 ms windows.
        if (hitAt >= 0 && simMs - hitAt < 300 && (int) ((simMs - hitAt) / 60) % 2 == 0) {
            tint = 0xFFFF8080; // hit flicker
        }
        g.pose().pushMatrix();
        // The phantom is placed at view x 52; the −16, −9 blit offset centers the 32x16 frame on
        // the rotation point.
        g.pose().translate(52f, py);
        g.pose().rotate((float) Math.toRadians(angleDeg));
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, -16, -9, frame * 32, 0, 32, 16, 32, 16, AW, AH, tint);
        g.pose().popMatrix();
    }
}
