/*
 * A three-rail dodging game on ArcadeGameScreen: tickGame turns real frame time into fixed 4 ms
 * steps, and each step advances the distance at speed(), gives a point per whole metre, lays and
 * trims rows through ensureRows, and checks the cart's rail against nearby rows for a crash or an
 * emerald. Input only changes the target rail, and laneShown eases toward it for drawing. After a
 * crash, steps keep running but only move time and laneShown, until 650 simulated ms pass and
 * finishRun is called. drawField maps track metres to pixels at PX per metre relative to the cart
 * at CART_X.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/**
 * Minecart Rush: a cart rides three rails through a mine; switch rails to dodge the blocks and
 * grab emeralds. A point a metre and 10 an emerald, the cart speeding up from 10 to 24 m/s;
 * a crash ends the run.
 */
@Environment(EnvType.CLIENT)
public class MinecartRushScreen extends ArcadeGameScreen {
    /**
     * Also the number of bits of Row.blocked in use.
     */
    private static final int LANES = 3;
    /** Cart speed in metres per ms: 10 m/s, plus 1 m/s every 40 m, up to 24 m/s. */
    private static final float MIN_SPEED = 0.010f, MAX_SPEED = 0.024f, SPEED_PER_M = 0.000025f;
    /** Metres between rows of blocks; each row holds at most one emerald. */
    private static final float ROW_GAP = 12f, FIRST_ROW = 40f;
    private static final int EMERALD_POINTS = 10;
    /**
     * PX is pixels per metre of track; CART_X is the cart's fixed field x.
     */
    private static final float PX = 5f, CART_X = 34f;

    @Environment(EnvType.CLIENT)
    private enum Phase { RIDING, CRASHED }

    /** A row of the track: bit i of {@code blocked} closes rail i; {@code emerald} is a rail or -1. */
    @Environment(EnvType.CLIENT)
    private record Row(float at, int blocked, int emerald) {}

    /**
     * Kept in ascending order of at, since ensureRows appends each new row one gap after the last.
     */
    private final List<Row> rows = new ArrayList<>();
    private Phase phase = Phase.RIDING;
    private int lane = 1;
    /**
     * A float copy of lane that slides between rails while drawing.
     */
    private float laneShown = 1;
    /**
     * dist is metres travelled, simMs the simulated time, acc the frame time not yet stepped, and
     * crashAt the simMs of the crash.
     */
    private double dist, simMs, acc, crashAt;
    private long lastMs;
    private int meters, emeralds;
    /**
     * Built in method_25426, so they are null before it runs, which drawField checks.
     */
    private class_1799 cart, emerald;

    public MinecartRushScreen(class_2338 cabinetPos) {
        super(cabinetPos, ArcadeGame.MINECART_RUSH);
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        cart = new class_1799(class_1802.field_8045);
        emerald = new class_1799(class_1802.field_8687);
    }

    @Override
    protected void layoutField(int screenW, int screenH) {
        boolean big = screenH >= 262 && screenW >= 400;
        fw = big ? 250 : 210;
        fh = big ? 176 : 150;
    }

    @Override
    protected String startHintKey() { return "minigamesarcade.minecart_rush.start"; }

    @Override
    protected String hudCenter(long now) {
        // speed is in metres per ms, so × 1000 shows m/s.
        return class_2561.method_43469("minigamesarcade.minecart_rush.hud", meters, Math.round(speed() * 1000)).getString();
    }

    @Override
    protected String overDetail() {
        return class_2561.method_43469("minigamesarcade.minecart_rush.detail", meters, emeralds).getString();
    }

    @Override
    protected void resetGame() {
        rows.clear();
        phase = Phase.RIDING;
        lane = 1;
        laneShown = 1;
        dist = simMs = acc = 0;
        meters = emeralds = 0;
        // Resetting lastMs keeps the first tick from counting time spent before the reset.
        lastMs = ArcadeFrame.now();
    }

    @Override
    protected void startGame(long now) {
        resetGame();
        lastMs = now;
    }

    /**
     * 0.010 + 0.000025 × dist: 200 m gives 0.015 (15 m/s), and the 24 m/s cap is reached at 560 m.
     */
    private float speed() { return Math.min(MAX_SPEED, MIN_SPEED + SPEED_PER_M * (float) dist); }

    // ---- Input -------------------------------------------------------------------------------------

    @Override
    protected boolean gameKeyPressed(KeyEvent event) {
        int dir = switch (event.key()) {
            // Up lowers the rail index; laneY grows with the index, so rail 0 is drawn highest.
            case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> -1;
            case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 1;
            default -> 0;
        };
        if (dir == 0) return false;
        // Moves past the outer rails or after a crash are ignored, but the key still counts as
        // handled.
        if (phase == Phase.RIDING && lane + dir >= 0 && lane + dir < LANES) {
            lane += dir;
            playSound(class_3417.field_15204, 1.2f, 0.3f);
        }
        return true;
    }

    // ---- Fixed-step simulation ---------------------------------------------------------------------

    @Override
    protected void tickGame(long now) {
        // Frame time is clamped to 0..100 ms, so a stall adds at most 25 steps. A 10 ms frame runs
        // 2 steps and leaves 2 ms in acc.
        double frame = Math.max(0, Math.min(100, now - lastMs));
        lastMs = now;
        acc += frame;
        while (acc >= 4.0) {
            acc -= 4.0;
            step(4f);
            // Counted in simulated time, so the crash pause lasts 650 ms of steps, not of
            // wall-clock time.
            if (phase == Phase.CRASHED && simMs - crashAt > 650) {
                finishRun();
                return;
            }
        }
    }

    private void step(float dt) {
        simMs += dt;
        // Each 4 ms step closes 4 / 50 = 8% of the gap to the chosen rail.
        laneShown += (lane - laneShown) * Math.min(1f, dt / 50f);
        if (phase != Phase.RIDING) return;
        dist += speed() * dt;
        // Only whole metres score: going from 41.8 to 42.1 m adds 1.
        if ((int) dist > meters) {
            score += (int) dist - meters;
            meters = (int) dist;
        }
        ensureRows();
        for (int i = 0; i < rows.size(); i++) {
            Row r = rows.get(i);
            // d is signed distance to the row. A step moves at most 0.024 × 4 = 0.096 m, well
            // inside the ±2.2 m crash window and the ±1.5 m emerald window, so no row is skipped.
            float d = (float) (r.at() - dist);
            if (Math.abs(d) < 2.2f && (r.blocked() >> lane & 1) != 0) {
                crash();
                return;
            }
            if (r.emerald() == lane && Math.abs(d) < 1.5f) {
                // Replacing the row with emerald -1 makes the gem count only once.
                rows.set(i, new Row(r.at(), r.blocked(), -1));
                emeralds++;
                addScore(EMERALD_POINTS, CART_X, laneY(lane) - 16, 0xFF39FF6A);
                burst(CART_X, laneY(lane) - 6, 8, 0xFF39FF6A, 0.05f, 300);
                playUi(class_3417.field_14627, 1.2f + random.nextFloat() * 0.3f, 0.4f);
            }
        }
    }

    /** Lays rows up to the right edge of the view; later rows close two rails more often. */
    private void ensureRows() {
        // Rows reach one gap past the right edge: a 250 px field shows (250 - 34) / 5 = 43.2 m
        // ahead of the cart.
        float ahead = (float) dist + (fw - CART_X) / PX + ROW_GAP;
        // Rows continue one gap after the last one, or start at FIRST_ROW.
        float at = rows.isEmpty() ? FIRST_ROW : rows.get(rows.size() - 1).at() + ROW_GAP;
        for (; at < ahead; at += ROW_GAP) {
            // Each row starts with every rail but the open one closed.
            int open = random.nextInt(LANES);
            int blocked = 0;
            for (int i = 0; i < LANES; i++) if (i != open) blocked |= 1 << i;
            // One other rail reopens with chance 1 - min(0.55, at / 1500): at 300 m two rails stay
            // closed 20% of the time, and from 825 m on, 55%. The added offset of 1..2 never picks
            // the open rail itself.
            if (random.nextFloat() >= Math.min(0.55f, at / 1500f)) {
                blocked &= ~(1 << ((open + 1 + random.nextInt(LANES - 1)) % LANES));
            }
            int gem = -1;
            if (random.nextFloat() < 0.6f) {
                // Ends because the open rail is never blocked; 60% of rows get a gem.
                do gem = random.nextInt(LANES); while ((blocked >> gem & 1) != 0);
            }
            rows.add(new Row(at, blocked, gem));
        }
        // Drops rows more than CART_X / PX + 4 = 10.8 m behind the cart, past the left edge.
        rows.removeIf(r -> r.at() < dist - CART_X / PX - 4);
    }

    private void crash() {
        phase = Phase.CRASHED;
        crashAt = simMs;
        playSound(class_3417.field_15152, 1.0f, 0.7f);
        shake(300, 3.0f);
        flash(0xFF8A3D, 160, 120);
        burst(CART_X + 6, laneY(lane) - 6, 20, 0xFF8A8A8A, 0.07f, 600);
        burst(CART_X + 6, laneY(lane) - 6, 10, 0xFFFF8A3D, 0.05f, 400);
    }

    // ---- Render ------------------------------------------------------------------------------------

    /** Field-local y of rail {@code l}'s top. */
    private float laneY(float l) { return fh * (0.42f + 0.2f * l); }

    /**
     * Field x of a track position; the cart's own distance maps to CART_X.
     */
    private float screenX(double at) { return CART_X + (float) (at - dist) * PX; }

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mx, int my) {
        int x0 = gx0, y0 = gy0;
        g.fillGradient(x0, y0, x0 + fw, y0 + fh, 0xFF1A120C, 0xFF0A0706);
        g.fill(x0, y0, x0 + fw, y0 + 14, 0xFF2A2420);
        // Support beams, slower than the track.
        for (double b = Math.floor(dist * 0.6 / 16) * 16; (b - dist * 0.6) * PX < fw; b += 16) {
            // Beams scroll at 0.6 of track speed for depth, one every 16 units from the multiple
            // of 16 at or below dist × 0.6.
            int bx = x0 + Math.round((float) (b - dist * 0.6) * PX);
            g.fill(bx, y0, bx + 5, y0 + fh, 0xFF3B2A1A);
            g.fill(bx - 6, y0 + 12, bx + 11, y0 + 16, 0xFF4A3420);
        }
        for (int l = 0; l < LANES; l++) {
            int ry = y0 + Math.round(laneY(l));
            // Ties every 2 m, starting at the even metre at or before the field's left edge.
            for (double t = Math.floor((dist - CART_X / PX) / 2) * 2; screenX(t) < fw; t += 2) {
                int tx = x0 + Math.round(screenX(t));
                g.fill(tx, ry + 1, tx + 4, ry + 4, 0xFF5A3E24);
            }
            g.fill(x0, ry, x0 + fw, ry + 1, 0xFFB0B0B8);
            g.fill(x0, ry + 3, x0 + fw, ry + 4, 0xFF8A8A94);
        }
        for (Row r : rows) {
            int rx = x0 + Math.round(screenX(r.at()));
            // Rows more than 12 px outside the field are skipped.
            if (rx < x0 - 12 || rx > x0 + fw + 12) continue;
            for (int l = 0; l < LANES; l++) {
                int ry = y0 + Math.round(laneY(l));
                if ((r.blocked() >> l & 1) != 0) {
                    g.fill(rx - 5, ry - 10, rx + 5, ry, 0xFF5E5E66);
                    g.fill(rx - 5, ry - 10, rx + 4, ry - 1, 0xFF8A8A94);
                    g.fill(rx - 5, ry - 10, rx + 4, ry - 9, 0xFFB4B4BE);
                } else if (r.emerald() == l && emerald != null) {
                    // Offsetting the phase by at keeps the emeralds from bobbing in step.
                    float bob = (float) Math.sin(now / 150.0 + r.at()) * 1.5f;
                    ArcadeFrame.itemIcon(g, emerald, rx - 5, ry - 13 + bob, 10);
                }
            }
        }
        if (cart != null) {
            float cy = y0 + laneY(laneShown) - 13;
            // A one-pixel bounce that flips every 60 ms, only while riding in play.
            if (phase == Phase.RIDING && state == State.PLAYING) cy -= (now / 60) % 2;
            ArcadeFrame.itemIcon(g, cart, x0 + CART_X - 8, cy, 16);
        }
    }
}
