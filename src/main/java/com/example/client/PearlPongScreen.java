/*
 * Runs a first-to-7 Pong match on a fixed 200 by 140 logical court, converting to the fw by fh
 * pixel field only when drawing, through fx and fy. The key and mouse handlers only set the
 * up/down flags and mouseTarget, which tickGame reads on each tick. Each tick moves the player
 * paddle, steers the AI paddle toward a predicted intercept, then moves and bounces the ball and
 * awards points. After a point, afterPoint either calls serve again or ends the run. serve starts
 * a 900 ms pause; the ball stays still and blinks during it, but the paddles keep moving.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/** Pearl Pong — first to 7 in a neon Pong. Move with W/S, the arrow keys or the mouse;
 *  the AI gets faster and sharper the more points you lead by. */
@Environment(EnvType.CLIENT)
public class PearlPongScreen extends ArcadeGameScreen {
    /**
     * Logical court units. PLAYER_X and AI_X (188) are the left edges of the paddles, while paddle
     * Y values are their centres.
     */
    private static final float PADDLE_H = 28, PADDLE_W = 4, PLAYER_X = 8, AI_X = 200 - 12;
    private static final float BALL_R = 3.5f;
    private static final float PLAYER_SPEED = 170f;

    /**
     * vx and vy form a unit direction vector, and ballSpeed is the scalar speed in court units per
     * second.
     */
    private float playerY, aiY, bx, by, vx, vy, ballSpeed;
    private int playerPts, aiPts, hits, rally, bestRally;
    /**
     * Until serveAtMs the ball is frozen. lastMs is the time of the previous tick and is used to
     * compute dt.
     */
    private long serveAtMs = -1, lastMs;
    private boolean up, down;
    /**
     * A value of -1 means no mouse target, and any movement key press sets it back to -1 so the
     * keyboard takes over.
     */
    private float mouseTarget = -1;
    /**
     * Vertical offset added to the AI's predicted target so that it sometimes misses.
     */
    private float aiError;
    /**
     * Ring buffer holding the last 10 ball positions. trailHead is the next slot to overwrite,
     * which is also the oldest entry.
     */
    private final float[][] trail = new float[10][2];
    private int trailHead;
    private class_1799 pearl;

    public PearlPongScreen(class_2338 cabinet) {
        super(cabinet, ArcadeGame.PEARL_PONG);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        pearl = new class_1799(class_1802.field_8634);
    }

    @Override
    protected void layoutField(int vw, int vh) {
        // Only the pixel size grows on viewports of at least 400 by 262. All game logic stays on
        // the 200 by 140 court.
        boolean big = vh >= 262 && vw >= 400;
        fw = big ? 240 : 200;
        fh = big ? 168 : 140;
    }

    @Override
    protected String startHintKey() {
        return "minigamesarcade.pearl_pong.start";
    }

    @Override
    protected String hudCenter(long t) {
        return class_2561.method_43469("minigamesarcade.pearl_pong.hud", playerPts, aiPts, 7).getString();
    }

    @Override
    protected void resetGame() {
        // A value of 70 is the vertical centre of the 140-unit court.
        playerY = aiY = 140f / 2;
        playerPts = aiPts = hits = rally = bestRally = 0;
        bx = 200f / 2;
        by = 140f / 2;
        // Zero velocity keeps the ball still until startGame serves.
        vx = vy = 0;
        up = down = false;
        mouseTarget = -1;
    }

    @Override
    protected void startGame(long t) {
        resetGame();
        // Seeding lastMs here keeps the first dt near zero instead of spanning the whole idle
        // time.
        lastMs = t;
        serve(t, random.nextBoolean());
    }

    @Override
    protected boolean clickToStart() {
        return true;
    }

    private void serve(long t, boolean towardPlayer) {
        bx = 200f / 2;
        by = 140f / 2;
        ballSpeed = 90f;
        // Gives an angle within about ±0.45 rad. For example, nextFloat 0.9 gives (0.4)·0.9 = 0.36
        // rad.
        float a = (random.nextFloat() - 0.5f) * 0.9f;
        // cos(a) is always positive, so the sign alone picks the direction: negative heads toward
        // the player on the left.
        vx = (float) Math.cos(a) * (towardPlayer ? -1 : 1);
        vy = (float) Math.sin(a);
        serveAtMs = t + 900;
        rally = 0;
        // Initial AI miss offset within ±12.6 units, which is half of 28·0.9.
        aiError = (random.nextFloat() - 0.5f) * PADDLE_H * 0.9f;
        // Collapses the trail onto the centre so it does not streak from the last rally's
        // position.
        for (float[] tr : trail) {
            tr[0] = bx;
            tr[1] = by;
        }
    }

    @Override
    protected boolean gameKeyPressed(KeyEvent ke) {
        switch (ke.key()) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> {
                up = true;
                mouseTarget = -1;
                return true;
            }
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> {
                down = true;
                mouseTarget = -1;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    protected boolean gameKeyReleased(KeyEvent ke) {
        // Releasing a key does not restore mouse control. Only a new mouse move inside the field
        // does that.
        switch (ke.key()) {
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> {
                up = false;
                return true;
            }
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> {
                down = false;
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public void method_16014(double mx, double my) {
        super.method_16014(mx, my);
        // Converts a pixel position inside the field to court units. For example, with fh 168, ly
        // 84 gives 84/168·140 = 70. Moves outside the field or while not playing are ignored.
        double ly = my - gy0;
        if (state == State.PLAYING && ly >= 0 && ly <= fh && mx >= gx0 && mx <= gx0 + fw)
            mouseTarget = (float) (ly / fh * 140.0);
    }

    @Override
    protected void tickGame(long t) {
        // dt is clamped to the range 0 to 0.05 s. A 300 ms stall therefore advances the game only
        // 50 ms, which keeps the ball from skipping past a paddle in one step.
        float dt = Math.min(0.05f, Math.max(0f, (t - lastMs) / 1000f));
        lastMs = t;

        /* player paddle */
        float move = 0;
        // Mouse tracking is capped at 1.6 times the key speed, which is 272 units/s or 13.6 units
        // per tick at the dt cap. Holding both keys gives up == down, so the paddle does not move.
        if (mouseTarget >= 0)
            move = Math.max(-PLAYER_SPEED * 1.6f * dt,
                    Math.min(PLAYER_SPEED * 1.6f * dt, mouseTarget - playerY));
        else if (up != down)
            move = (up ? -1 : 1) * PLAYER_SPEED * dt;
        playerY = clampPaddle(playerY + move);

        /* AI paddle: speeds up as you lead, tracks the predicted pocket */
        float lead = playerPts - aiPts;
        // Sets the AI speed from the score lead. A lead of 3 gives 85+36 = 121. A lead of 6 gives
        // 157, capped at 150. Trailing by 3 gives 49, raised to 60.
        float aiSpeed = Math.max(60f, Math.min(150f, 85f + lead * 12f));
        float target = 140f / 2;
        // The AI only aims while the ball is in play and heading its way; otherwise it drifts back
        // to the middle. The error factor shrinks as the player leads (lead 4 gives 0.4, floored
        // at 0.2) and exceeds 1 when the AI leads.
        if (vx > 0 && t >= serveAtMs)
            target = predictY(AI_X) + aiError * Math.max(0.2f, 1f - lead * 0.15f);
        // The paddle moves toward the target by at most aiSpeed·dt per tick.
        aiY = clampPaddle(aiY + Math.max(-aiSpeed * dt, Math.min(aiSpeed * dt, target - aiY)));

        // The paddles above still move during the serve pause, but the ball and trail do not.
        if (t < serveAtMs) return;

        /* ball */
        float sp = ballSpeed * dt;
        bx += vx * sp;
        by += vy * sp;

        // Clamps the ball inside the wall and forces the sign of vy rather than flipping it, so a
        // ball already past the wall cannot bounce back and forth.
        if (by < BALL_R) {
            by = BALL_R;
            vy = Math.abs(vy);
            playSound(class_3417.field_15204, 1.2f, 0.3f);
        } else if (by > 140f - BALL_R) {
            by = 140f - BALL_R;
            vy = -Math.abs(vy);
            playSound(class_3417.field_15204, 1.2f, 0.3f);
        }

        // A player hit needs the ball moving left, its left edge at or past x 12, its centre no
        // more than 2 units behind the paddle, and a vertical distance within 14+3.5 = 17.5 of the
        // paddle centre.
        if (vx < 0 && bx - BALL_R <= PLAYER_X + PADDLE_W && bx > PLAYER_X - 2
                && Math.abs(by - playerY) <= PADDLE_H / 2f + BALL_R) {
            bounce(playerY, 1, t);
            hits++;
            rally++;
            bestRally = Math.max(bestRally, rally);
            // fx and fy turn the ball's court position into field pixels for the popup.
            addScore(2, fx(bx), fy(by) - 6, 0xFF3EF0FF);
        } else if (vx > 0 && bx + BALL_R >= AI_X && bx < AI_X + PADDLE_W + 2
                && Math.abs(by - aiY) <= PADDLE_H / 2f + BALL_R) {
            bounce(aiY, -1, t);
            // After each AI return, a fresh and wider miss offset (±15.4) is drawn for the next
            // approach.
            aiError = (random.nextFloat() - 0.5f) * PADDLE_H * 1.1f;
        }

        // A point is scored only once the ball is 7 units past an edge, that is x < -7 or x > 207.
        if (bx < -BALL_R * 2) {
            aiPts++;
            shake(200, 2.5f);
            flash(0xFF3EC8, 160, 70);
            playSound(class_3417.field_14624, 0.7f, 0.7f);
            playUi(class_3417.field_14879, 1.4f, 0.35f);
            afterPoint(t, true);
        } else if (bx > 200 + BALL_R * 2) {
            playerPts++;
            addScore(100, fw - 30f, fh / 2f, 0xFFFFD54F);
            burst(fw - 4f, fy(by), 24, 0xFFB388FF, 0.09f, 500);
            playSound(class_3417.field_14725, 1.6f, 0.7f);
            playUi(class_3417.field_14879, 0.8f, 0.35f);
            afterPoint(t, false);
        }

        // Records the newest position at trailHead, then advances it with wrap-around.
        trail[trailHead][0] = bx;
        trail[trailHead][1] = by;
        trailHead = (trailHead + 1) % trail.length;
    }

    private void afterPoint(long t, boolean towardPlayer) {
        // The run ends at 7 points. A win by 7–3 adds a bonus of 300 + 4·50 = 500.
        if (playerPts >= 7 || aiPts >= 7) {
            boolean won = playerPts > aiPts;
            if (won) {
                int bonus = 300 + (playerPts - aiPts) * 50;
                addScore(bonus, fw / 2f, fh / 2f, ArcadeFrame.rainbow(t, 0f));
                confetti(50);
            }
            // perfect is set only for a shutout win.
            perfect = won && aiPts == 0;
            finishRun();
        } else {
            // towardPlayer is true after an AI point, so the next serve goes to whoever just
            // conceded.
            serve(t, towardPlayer);
        }
    }

    private void bounce(float paddleY, int dir, long t) {
        // rel is the hit position along the paddle, in the range -1 to 1, and becomes an angle of
        // up to 1 rad. For example, a hit 7 units below centre gives rel 0.5, so vx = 0.878·dir
        // and vy = 0.479.
        float rel = Math.max(-1f, Math.min(1f, (by - paddleY) / (PADDLE_H / 2f)));
        float angle = rel * 1.0f;
        vx = (float) Math.cos(angle) * dir;
        vy = (float) Math.sin(angle);
        // Each hit adds 9 to the speed, up to 260. Starting from a serve speed of 90, the cap is
        // reached after 19 hits.
        ballSpeed = Math.min(260f, ballSpeed + 9f);
        // Snaps the ball to the paddle face so the same contact cannot trigger again on the next
        // tick.
        bx = dir > 0 ? PLAYER_X + PADDLE_W + BALL_R : AI_X - BALL_R;
        burst(fx(bx), fy(by), 8, dir > 0 ? 0xFF3EF0FF : 0xFFFF3EC8, 0.05f, 300);
        playSound(class_3417.field_18311, dir > 0 ? 1.5f : 1.1f, 0.5f);
    }

    /**
     * Projects the ball in a straight line to targetX, then folds the result back into the court
     * using wall reflections. The fold repeats every 2·range = 266. For example, an unfolded y of
     * 300 gives m = 296.5 mod 266 = 30.5, which returns 34.
     */
    private float predictY(float targetX) {
        if (vx <= 0) return 140f / 2;
        // t here counts steps along the unit vector, not milliseconds.
        float t = (targetX - bx) / vx;
        float y = by + vy * t;
        float range = 140f - 2 * BALL_R;
        float m = (y - BALL_R) % (2 * range);
        // Java's % keeps the sign of the dividend, so negative projections are shifted back into
        // the range 0 to 266.
        if (m < 0) m += 2 * range;
        return BALL_R + (m > range ? 2 * range - m : m);
    }

    private float clampPaddle(float y) {
        // Keeps the paddle centre between 14 and 126 so the whole paddle stays on the court.
        return Math.max(PADDLE_H / 2, Math.min(140f - PADDLE_H / 2, y));
    }

    /**
     * Court-to-pixel scale. For example, with fw 240, x 100 maps to 120.
     */
    private float fx(float px) {
        return px / 200f * fw;
    }

    private float fy(float py) {
        return py / 140f * fh;
    }

    @Override
    protected void drawField(GuiGraphicsExtractor g, long t, int mx, int my) {
        int ox = gx0, oy = gy0;
        g.fill(ox, oy, ox + fw, oy + fh, 0xFF06040C);

        /* stars */
        for (int i = 0; i < 40; i++) {
            // Star positions come from the loop index alone, so the stars stay fixed from frame to
            // frame.
            int sx = (int) ((i * 73 + 11) % fw), sy = (int) ((i * 151 + 7) % fh);
            g.fill(ox + sx, oy + sy, ox + sx + 1, oy + sy + 1, 0x18E0E0A0);
        }

        /* net */
        for (int py = 0; py < fh; py += 8)
            g.fill(ox + fw / 2, oy + py, ox + fw / 2 + 1, oy + py + 4, 0x40B388FF);

        ArcadeFrame.scaledText(g, field_22793, String.valueOf(playerPts), ox + fw / 2f - 20, oy + 6, 1.6f,
                ArcadeFrame.withAlpha(0xFF3EF0FF, 160), true);
        ArcadeFrame.scaledText(g, field_22793, String.valueOf(aiPts), ox + fw / 2f + 20, oy + 6, 1.6f,
                ArcadeFrame.withAlpha(0xFFFF3EC8, 160), true);

        paddle(g, PLAYER_X, playerY, 0xFF3EF0FF);
        paddle(g, AI_X, aiY, 0xFFFF3EC8);
        /* two small marks beside the AI paddle */
        int ax = ox + (int) fx(AI_X) + 6, ay = oy + (int) fy(aiY) - 2;
        g.fill(ax, ay, ax + 3, ay + 1, 0xFFE070FF);
        g.fill(ax + 5, ay, ax + 8, ay + 1, 0xFFE070FF);

        // Outside play this draws a bobbing pearl in place of the ball and skips the trail. It
        // builds a stack if init has not yet set pearl.
        if (state != State.PLAYING) {
            float bob = (float) Math.sin(t / 250.0) * 6;
            ArcadeFrame.itemIcon(g, pearl != null ? pearl : new class_1799(class_1802.field_8634), ox + fw / 2f - 6 + bob, oy + fh / 2f + 18, 12);
            return;
        }
        /* trail */
        for (int i = 0; i < trail.length; i++) {
            // Walks from the oldest entry to the newest, so later points draw bigger and more
            // opaque: alpha runs from 16 to 124 and radius from 1 to 3.25.
            float[] tr = trail[(trailHead + i) % trail.length];
            int a = 16 + i * 12;
            ArcadeFrame.disc(g, ox + fx(tr[0]), oy + fy(tr[1]), 1f + i * 0.25f,
                    ArcadeFrame.withAlpha(0x8A3CFF, a));
        }
        // The ball icon is fx(7)·1.4, which gives 9.8 px at fw 200 and 11.76 px at fw 240, never
        // below 8.
        float size = Math.max(8f, fx(BALL_R * 2) * 1.4f);
        // During the serve pause the ball blinks in 150 ms phases.
        if (t >= serveAtMs || (t / 150) % 2 == 0)
            ArcadeFrame.itemIcon(g, pearl, ox + fx(bx) - size / 2, oy + fy(by) - size / 2, size);

        if (t < serveAtMs) {
            String s = class_2561.method_43471("minigamesarcade.pearl_pong.serve").getString();
            ArcadeFrame.scaledText(g, field_22793, s, ox + fw / 2f, oy + fh - 16, 0.8f, 0xFF8A93A8, false);
        }
    }

    private void paddle(GuiGraphicsExtractor g, float lx, float cy, int color) {
        // Converts the paddle's centre-based court rectangle to pixels, at least 2 px wide. A 1 px
        // wider translucent rectangle behind it forms the glow.
        int px = gx0 + (int) fx(lx), py0 = gy0 + (int) fy(cy - PADDLE_H / 2);
        int py1 = gy0 + (int) fy(cy + PADDLE_H / 2);
        int pw = Math.max(2, (int) fx(PADDLE_W));
        g.fill(px - 1, py0 - 1, px + pw + 1, py1 + 1, ArcadeFrame.withAlpha(color, 64));
        g.fill(px, py0, px + pw, py1, color);
    }

    @Override
    protected String overDetail() {
        return class_2561.method_43469("minigamesarcade.pearl_pong.detail",
                playerPts, aiPts, bestRally).getString();
    }
}
