package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.DefuseRules;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.client.compat.RenderPipelines;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/**
 * Creeper Defuse: cut the right wire before the fuse runs out. Each bomb shows a clue — a colour,
 * a position, a blinking LED, the odd one out, or the first/last wire of a colour. Later bombs
 * bring more clue kinds; the run ends when all lives are blown.
 */
@Environment(EnvType.CLIENT)
public class CreeperDefuseScreen extends ArcadeGameScreen {
    private static final class_2960 CREEPER_TEX = class_2960.method_60656("textures/entity/creeper/creeper.png");
    private static final int[] COLORS = {0xFFFF4040, 0xFF3E8BFF, 0xFFFFE14D, 0xFF39FF6A, 0xFFF5F5F5, 0xFFB46BFF};
    private static final String[] COLOR_KEYS = {"red", "blue", "yellow", "green", "white", "purple"};

    @Environment(EnvType.CLIENT)
    private enum Phase { FUSE, DEFUSED, BOOM }

    @Environment(EnvType.CLIENT)
    private enum Clue { COLOR, POSITION, LED, ODD, LAST_OF, FIRST_OF }

    private int bomb;
    private int lives;
    private Phase phase = Phase.FUSE;
    private long phaseStartMs;
    private long fuseMs;
    private final List<Integer> wires = new ArrayList<>();
    private final List<Boolean> cut = new ArrayList<>();
    private int answer;
    private Clue clue = Clue.COLOR;
    private int clueColor;
    private int cluePos;
    private long lastTickSoundMs;
    private int defused;

    public CreeperDefuseScreen(class_2338 cabinetPos) {
        super(cabinetPos, ArcadeGame.CREEPER_DEFUSE);
    }

    @Override protected void layoutField(int screenW, int screenH) {
        // The larger field is used only when both screen dimensions clear the thresholds.
        boolean big = screenH >= 262 && screenW >= 400;
        this.fw = big ? 240 : 200;
        this.fh = big ? 176 : 150;
    }

    @Override protected String startHintKey() { return "minigamesarcade.creeper_defuse.start"; }
    @Override protected String hudCenter(long now) {
        // Before the first bomb, bomb is 0; this shows it as 1.
        return class_2561.method_43469("minigamesarcade.creeper_defuse.hud", Math.max(1, bomb), lives).getString();
    }

    @Override protected void resetGame() {
        this.bomb = 0;
        this.lives = 3;
        this.defused = 0;
        this.wires.clear();
        this.cut.clear();
        this.phase = Phase.FUSE;
    }

    @Override protected void startGame(long now) { resetGame(); nextBomb(now); }

    /** Arms the next bomb: picks a clue and builds a matching set of wires. */
    private void nextBomb(long now) {
        this.bomb++;
        int n = DefuseRules.wires(bomb);
        this.fuseMs = DefuseRules.fuseMs(bomb);
        this.phase = Phase.FUSE;
        this.phaseStartMs = now;
        this.wires.clear();
        this.cut.clear();

        // Clue choice scales with the bomb so colour-only is just the opener.
        List<Clue> pool = new ArrayList<>();
        pool.add(Clue.COLOR);
        if (bomb >= 3) { pool.add(Clue.POSITION); pool.add(Clue.ODD); }
        if (bomb >= 5) { pool.add(Clue.LED); pool.add(Clue.LAST_OF); pool.add(Clue.FIRST_OF); }
        // From bomb 8 the colour-only clue is dropped, leaving five kinds. Bombs 1-2 always use
        // COLOR.
        if (bomb >= 8) pool.remove(Clue.COLOR);
        this.clue = pool.get(random.nextInt(pool.size()));

        // Build a wire set guaranteeing exactly one valid answer for the chosen clue.
        switch (clue) {
            case COLOR, LED -> {
                this.clueColor = random.nextInt(COLORS.length);
                this.answer = random.nextInt(n);
                for (int i = 0; i < n; i++) {
                    int c = random.nextInt(COLORS.length);
                    // Ensure only the answer wire carries the clue colour.
                    while (c == clueColor) c = random.nextInt(COLORS.length);
                    wires.add(i == answer ? clueColor : c);
                }
            }
            case POSITION -> {
                for (int i = 0; i < n; i++) wires.add(random.nextInt(COLORS.length));
                this.cluePos = random.nextInt(n);
                // The answer is just an index; clueText shows it 1-based.
                this.answer = cluePos;
            }
            case ODD -> {
                // A single odd one out among an otherwise uniform set.
                int common = random.nextInt(COLORS.length);
                int odd = random.nextInt(COLORS.length);
                while (odd == common) odd = random.nextInt(COLORS.length);
                this.answer = random.nextInt(n);
                for (int i = 0; i < n; i++) wires.add(i == answer ? odd : common);
            }
            case LAST_OF, FIRST_OF -> {
                // A colour with at least two wires; answer is the last/first of that colour.
                this.clueColor = random.nextInt(COLORS.length);
                // Roughly one wire in three takes the clue colour; the rest get any other colour.
                for (int i = 0; i < n; i++) wires.add(random.nextInt(3) == 0 ? clueColor : otherColor(clueColor));
                // Guarantee ≥2 of the clue colour so "first/last" has meaning.
                int count = 0;
                for (int w : wires) if (w == clueColor) count++;
                // This loop needs at least two wires; with a single wire the count can never reach
                // two and it never ends. Each pass recolours one random wire that isn't already
                // the clue colour.
                while (count < 2) { int i = random.nextInt(n); if (wires.get(i) != clueColor) { wires.set(i, clueColor); count++; } }
                // Find the intended wire for the rule.
                answer = -1;
                // FIRST_OF stops at the first match, while LAST_OF keeps overwriting until the
                // final match. Because at least two wires carry the clue colour, answer is never
                // left at -1.
                for (int i = 0; i < n; i++) if (wires.get(i) == clueColor) { if (clue == Clue.FIRST_OF) { answer = i; break; } answer = i; }
            }
        }
        // cut runs parallel to wires and must stay the same length.
        for (int i = 0; i < n; i++) cut.add(false);
        playSound(class_3417.field_15204, 1.4f, 0.5f);
    }

    private int otherColor(int not) { int c; do { c = random.nextInt(COLORS.length); } while (c == not); return c; }

    private String clueText() {
        // clueColor stays a valid COLORS index for every clue kind, since it starts at 0 and is
        // only ever set from COLORS indices. POSITION and ODD build this text but never show it.
        class_2561 col = class_2561.method_43471("minigamesarcade.creeper_defuse.color." + COLOR_KEYS[clueColor]);
        return switch (clue) {
            case COLOR -> class_2561.method_43469("minigamesarcade.creeper_defuse.clue.color", col).getString();
            case POSITION -> class_2561.method_43469("minigamesarcade.creeper_defuse.clue.position", cluePos + 1).getString();
            case LED -> class_2561.method_43471("minigamesarcade.creeper_defuse.clue.led").getString();
            case ODD -> class_2561.method_43471("minigamesarcade.creeper_defuse.clue.odd").getString();
            case LAST_OF -> class_2561.method_43469("minigamesarcade.creeper_defuse.clue.last", col).getString();
            case FIRST_OF -> class_2561.method_43469("minigamesarcade.creeper_defuse.clue.first", col).getString();
        };
    }

    private void cutWire(int i, long now) {
        // This ignores repeat cuts, out-of-range indices (such as keys above the wire count) and
        // any cut once the bomb has resolved.
        if (phase != Phase.FUSE || i < 0 || i >= wires.size() || cut.get(i)) return;
        // Cuts in the first 250 ms of a bomb are ignored.
        if (now - phaseStartMs < 250L) return;
        cut.set(i, true);
        playSound(class_3417.field_14708, 1.8f, 0.6f); // the snip
        // The cut wire's anchor for the blast — same geometry drawField uses.
        WireGeom g = geom();
        float wy = g.y(i);
        if (i == answer) {
            long left = fuseMs - (now - phaseStartMs);
            int pts = DefuseRules.pointsFor(bomb, left);
            addScore(pts, fw / 2f, wy, 0xFF39FF6A);
            defused++;
            phase = Phase.DEFUSED;
            phaseStartMs = now;
            burst(g.cutX, wy, 16, COLORS[wires.get(i)], 0.07f, 400L);
            playSound(class_3417.field_14725, 1.6f, 0.7f);
            queueSound(90L, class_3417.field_14725, 2.0f, 0.7f);
            // The bonus text appears only when more than two thirds of the fuse remains. For
            // example, with fuseMs 6000, left must exceed 4000.
            if (left > fuseMs * 2 / 3) {
                floatText(fw / 2f, fh / 2f, class_2561.method_43471("minigamesarcade.creeper_defuse.cool").getString(), ArcadeFrame.rainbow(now, 0f), 1.0f);
            }
        } else {
            boom(now);
        }
    }

    private void boom(long now) {
        // Lives are only checked in tickGame, after the BOOM pause.
        lives--;
        phase = Phase.BOOM;
        phaseStartMs = now;
        burst(fw / 2f, 40, 50, 0xFFE0E0E0, 0.14f, 700L);
        burst(fw / 2f, 40, 26, 0xFF6BCB3C, 0.10f, 600L);
        shake(450L, 6f);
        flash(0xFFFFFF, 260L, 170);
        playUi(class_3417.field_15152.comp_349(), 1.2f, 0.5f);
    }

    @Override protected boolean gameKeyPressed(KeyEvent e) {
        // Digits 1-7 cut wire N.
        int k = e.key();
        if (k >= GLFW.GLFW_KEY_1 && k <= GLFW.GLFW_KEY_7) {
            // Key 1 maps to wire index 0.
            cutWire(k - GLFW.GLFW_KEY_1, ArcadeFrame.now());
            return true;
        }
        return false;
    }

    /** Generous horizontal band around each wire so it's easy to hit. */
    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        if (button != 0) return false;
        WireGeom g = geom();
        for (int i = 0; i < wires.size(); i++) {
            // Each wire's band reaches max(3, gap/2) above and below it. With gap 12 that is 6, so
            // neighbouring bands meet, and the first matching wire wins. This test must match the
            // hover test in drawField.
            if (Math.abs(fy - g.y(i)) <= Math.max(3f, g.gap / 2f) && fx >= g.x0 - 4 && fx <= g.x1 + 4) {
                cutWire(i, ArcadeFrame.now());
                return true;
            }
        }
        // Left clicks that miss every wire are still consumed.
        return true;
    }

    @Override protected boolean clickToStart() { return true; }

    @Override protected void tickGame(long now) {
        long dt = now - phaseStartMs;
        switch (phase) {
            case FUSE -> {
                long left = fuseMs - dt;
                // The tick interval is left/8, clamped to 70-500 ms. With 2000 ms left it is 250
                // ms; from 4000 ms left it stays at 500.
                long period = Math.max(70, Math.min(500, left / 8));
                if (now - lastTickSoundMs > period) {
                    lastTickSoundMs = now;
                    // Pitch climbs from 0.9 with a full fuse to 2.0 when it runs out.
                    playSound(class_3417.field_15204, 0.9f + 1.1f * (1f - (float) left / fuseMs), 0.30f);
                }
                // boom switches the phase to BOOM, so an expired fuse fires it only once.
                if (left <= 0L) boom(now);
            }
            case DEFUSED, BOOM -> {
                // Both outcomes hold for 900 ms before the next bomb arms or the run ends.
                if (dt >= 900L) {
                    if (lives <= 0) { perfect = false; finishRun(); } // out of lives ends the run
                    else nextBomb(now);
                }
            }
        }
    }

    /** Wire-strip geometry in field-local coordinates. */
    @Environment(EnvType.CLIENT)
    private record WireGeom(float x0, float x1, float top, float gap, float cutX) {
        float y(int i) { return top + i * gap; }
    }

    private WireGeom geom() {
        // The max guards keep an empty wire list and a single wire from dividing by zero.
        int n = Math.max(1, wires.size());
        float top = 66f;
        float bottom = fh - 20f;
        // The spacing is capped at 12 and otherwise spreads the wires between top and bottom. With
        // fh 150 the span is 64, so 5 wires give 16, capped to 12, and 7 wires give about 10.7.
        float gap = Math.min(12f, (bottom - top) / Math.max(1, n - 1));
        float x0 = fw / 2f - 70f;
        float x1 = fw / 2f + 70f;
        return new WireGeom(x0, x1, top, gap, fw / 2f);
    }

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0, y0 = gy0;
        // Bomb-room backdrop.
        g.fill(x0, y0, x0 + fw, y0 + fh, 0xFF071009);
        for (int y = 0; y < fh; y += 8) g.fill(x0, y0 + y, x0 + fw, y0 + y + 1, 0x0A6BCB3C);

        if (state != State.PLAYING) {
            float bob = (float) Math.sin(now / 300.0) * 2f;
            // While idle, the head flashes every 400 ms.
            creeperHead(g, x0 + fw / 2f, y0 + fh / 2f + 30 + bob, 14, now / 400L % 2 == 0 ? 0x50 : 0);
            return;
        }

        long dt = now - phaseStartMs;
        long left = phase == Phase.FUSE ? Math.max(0L, fuseMs - dt) : 0L;
        // The bar stays full after a defuse and empty after a boom.
        float frac = phase == Phase.FUSE ? (float) left / fuseMs : (phase == Phase.DEFUSED ? 1f : 0f);

        // Big creeper — faster white flash as the fuse runs out.
        int cx = x0 + fw / 2;
        int flashA = 0;
        if (phase == Phase.FUSE) {
            // The flash period shrinks from 460 ms at a full fuse to 60 ms at the end, while its
            // alpha rises from 32 to 192.
            long period = Math.max(60, (long) (400f * frac) + 60);
            flashA = (now / period) % 2 == 0 ? (int) (32 + 160 * (1f - frac)) : 0;
        }
        if (phase != Phase.BOOM) creeperHead(g, cx, y0 + 26, 11, flashA);

        // Clue banner, text scaled down to fit the pane.
        String clueText = clueText();
        // The panel never grows past the field width minus 12.
        int panelW = Math.min(fw - 12, field_22793.method_1727(clueText) + 14);
        g.fill(cx - panelW / 2, y0 + 41, cx + panelW / 2, y0 + 53, 0xC0000000);
        g.outline(cx - panelW / 2, y0 + 41, panelW, 12, ArcadeFrame.withAlpha(0xFFFFD54F, 0x90));
        // Text wider than the panel's inner width is shrunk to fit. For example, 200 px of text in
        // a 188 px panel scales by 182/200 = 0.91.
        float cs = field_22793.method_1727(clueText) > panelW - 6 ? (panelW - 6f) / field_22793.method_1727(clueText) : 1f;
        ArcadeFrame.scaledText(g, field_22793, clueText, cx, y0 + 43, cs, 0xFFFFD54F, false);
        if (clue == Clue.LED && phase == Phase.FUSE) {
            // The LED blinks in the clue colour.
            boolean on = (now / 250L) % 2 == 0;
            ArcadeFrame.disc(g, cx + 22, y0 + 18, 4f, on ? COLORS[clueColor] : 0xFF202020);
            if (on) ArcadeFrame.disc(g, cx + 22, y0 + 18, 7f, ArcadeFrame.withAlpha(COLORS[clueColor], 64));
        }

        // Fuse bar.
        int barW = fw - 30;
        g.fill(x0 + 15, y0 + 57, x0 + 15 + barW, y0 + 60, 0xFF202020);
        int col = frac > 0.5f ? 0xFF39FF6A : (frac > 0.25f ? 0xFFFFB74D : 0xFFFF5252);
        g.fill(x0 + 15, y0 + 57, x0 + 15 + (int) (barW * frac), y0 + 60, col);
        if (phase == Phase.FUSE) { // a bright spark riding the burn line
            float sx = x0 + 15 + barW * frac;
            ArcadeFrame.disc(g, sx, y0 + 58.5f, 2.5f + (float) Math.sin(now / 40.0), 0xFFFFE080);
        }

        // Wire strip. Find the hovered wire band first (matches the click band), then draw each
        // wire: three segments when intact, two severed ends when cut.
        WireGeom geom = geom();
        int hover = -1;
        double mfx = mouseX - x0, mfy = mouseY - y0;
        for (int i = 0; i < wires.size(); i++) {
            // The last matching wire wins here, while the click loop takes the first. The two can
            // disagree only on a shared band edge.
            if (Math.abs(mfy - geom.y(i)) <= Math.max(3f, geom.gap / 2f) && mfx >= geom.x0 - 4 && mfx <= geom.x1 + 4) hover = i;
        }
        // Mounting rails: the two vertical posts the wires hang from.
        g.fill(x0 + (int) geom.x0 - 6, y0 + (int) geom.top - 6, x0 + (int) geom.x0 - 2, y0 + (int) geom.y(wires.size() - 1) + 6, 0xFF3A3A48);
        g.fill(x0 + (int) geom.x1 + 2, y0 + (int) geom.top - 6, x0 + (int) geom.x1 + 6, y0 + (int) geom.y(wires.size() - 1) + 6, 0xFF3A3A48);
        for (int i = 0; i < wires.size(); i++) {
            int wc = COLORS[wires.get(i)];
            int y = y0 + Math.round(geom.y(i));
            int xa = x0 + (int) geom.x0, xb = x0 + (int) geom.x1;
            // Alternating droop keeps adjacent wires visually distinct.
            int sag = (i % 2 == 0) ? 1 : 2; // tiny per-wire droop
            if (cut.get(i)) {
                int mid = x0 + (int) geom.cutX;
                g.fill(xa, y, mid - 4, y + 2, wc); // intact left segment
                g.fill(mid + 4, y + sag, xb, y + sag + 2, wc); // right segment, slightly sagged
                // Sparking severed ends.
                g.fill(mid - 4, y, mid - 2, y + 2, 0xFFB08040);
                g.fill(mid + 2, y + sag, mid + 4, y + sag + 2, 0xFFB08040);
            } else {
                // Intact wire: three segments with a sagging middle.
                int third = (xb - xa) / 3;
                g.fill(xa, y, xa + third, y + 2, wc);
                g.fill(xa + third, y + sag, xb - third, y + sag + 2, wc);
                g.fill(xb - third, y, xb, y + 2, wc);
                if (i == hover && phase == Phase.FUSE) {
                    g.outline(xa - 2, y - 2, (xb - xa) + 4, 6 + sag, ArcadeFrame.withAlpha(0xFFFFFF, 0x70));
                }
            }
            // Cut number beside each wire's left end — small and muted.
            g.pose().pushMatrix();
            g.pose().translate(xa - 14, y - 2);
            g.pose().scale(0.7f, 0.7f);
            g.text(field_22793, String.valueOf(i + 1), 0, 0, 0xFF8A93A8, true);
            g.pose().popMatrix();
        }

        if (phase == Phase.BOOM) {
            // BOOM starts at scale 2.2 and settles to 1.4 over 300 ms.
            float p = clamp01(dt / 300f);
            ArcadeFrame.scaledText(g, field_22793, class_2561.method_43471("minigamesarcade.creeper_defuse.boom").getString(), cx, y0 + 18, 1.4f + 0.8f * (1f - p), 0xFFFF5252, true);
        } else if (phase == Phase.DEFUSED) {
            ArcadeFrame.scaledText(g, field_22793, class_2561.method_43471("minigamesarcade.creeper_defuse.defused").getString(), cx, y0 + 4, 1.0f, 0xFF39FF6A, true);
        }

        // Lives: tiny creeper faces, empty squares for lost ones, in the top-right corner.
        for (int i = 0; i < 3; i++) {
            int hx = x0 + fw - 12 - i * 11;
            // This draws the face region (u 8, v 8, 8x8) of the 64x32 creeper skin.
            if (i < lives) g.blit(RenderPipelines.GUI_TEXTURED, CREEPER_TEX, hx, y0 + 4, 8, 8, 8, 8, 8, 8, 64, 32);
            else g.fill(hx, y0 + 4, hx + 8, y0 + 12, 0x40FFFFFF);
        }
    }

    /** Creeper head (8,8,8,8 of the skin) at field-local (cx,cy), with an optional white flash. */
    private void creeperHead(GuiGraphicsExtractor g, float cx, float cy, int half, int whiteA) {
        int size = half * 2;
        int x = Math.round(cx - half), y = Math.round(cy - half);
        g.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0x60000000); // shadow
        g.blit(RenderPipelines.GUI_TEXTURED, CREEPER_TEX, x, y, 8, 8, size, size, 8, 8, 64, 32);
        if (whiteA > 0) g.fill(x, y, x + size, y + size, ArcadeFrame.withAlpha(0xFFFFFF, whiteA));
    }

    @Override protected String overDetail() {
        return class_2561.method_43469("minigamesarcade.creeper_defuse.detail", defused).getString();
    }
}
