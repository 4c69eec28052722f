/*
 * Runs a 45-second whack-a-mole round over nine holes in a 3-by-3 grid, driven by the
 * ArcadeGameScreen hooks it overrides. tickGame retires mobs whose hit or hide animation has ended
 * and spawns new ones, with spawn gaps and stay times that shrink as the round goes on.
 * gameMouseClicked hit-tests heads against the same height curve that drawHole draws them with,
 * and whack applies the score, streak and effects. Each hole's Pop record is the state these paths
 * share, and all timing is in milliseconds taken from the now values passed in.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.RenderPipelines;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3417;

/**
 * Mob Whack: mobs pop out of a 3 × 3 grid of holes for 45 s. Zombies, creepers and golden
 * zombies score points with a streak bonus; hitting a villager costs points. The result shows
 * hits, misses and villagers bonked.
 */
@Environment(EnvType.CLIENT)
public class MobWhackScreen extends ArcadeGameScreen {

    private static final class_2960 ZOMBIE_TEX = class_2960.method_60656("textures/entity/zombie/zombie.png");
    private static final class_2960 CREEPER_TEX = class_2960.method_60656("textures/entity/creeper/creeper.png");
    private static final class_2960 VILLAGER_TEX = class_2960.method_60656("textures/entity/villager/villager.png");
    /**
     * This is the length of both the pop-up and the hide animation. The hide also adds 130 ms to a
     * mob's lifetime in tickGame.
     */
    private static final long RISE_MS = 130;

    @Environment(EnvType.CLIENT)
    private enum Mob { ZOMBIE, CREEPER, GOLDEN, VILLAGER }

    /** One hole's current mob and its timing. */
    @Environment(EnvType.CLIENT)
    private static final class Pop {
        Mob mob = Mob.ZOMBIE;
        /**
         * start and hitAt use -1 for unset. hitAt >= 0 marks a mob already whacked, which blocks a
         * second hit and switches it to the hit animation.
         */
        long start = -1;
        /**
         * How long the head stays fully up, between the rise and the fall.
         */
        long stay;
        long hitAt = -1;
        boolean active;
    }

    /**
     * Index i maps to column i % 3 and row i / 3.
     */
    private final Pop[] holes = new Pop[9];
    private long nextSpawnMs;
    private int streak;
    private int hits;
    private int misses;
    private int villagersBonked;
    /**
     * Stays -1 until the first click. drawField then treats the swing as long finished.
     */
    private long swingMs = -1;
    private float swingX;
    private float swingY;
    private int holeR = 18;

    public MobWhackScreen(class_2338 cabinetPos) {
        super(cabinetPos, ArcadeGame.MOB_WHACK);
        for (int i = 0; i < holes.length; i++) holes[i] = new Pop();
    }

    @Override protected void layoutField(int screenW, int screenH) {
        // Larger screens get a bigger field and larger holes. Hole positions scale with fw and fh.
        boolean big = screenH >= 262 && screenW >= 400;
        this.fw = big ? 240 : 200;
        this.fh = big ? 176 : 150;
        this.holeR = big ? 21 : 18;
    }

    @Override protected String startHintKey() { return "minigamesarcade.mob_whack.start"; }

    @Override protected String hudCenter(long now) {
        long left = Math.max(0, 45000 - (now - playStartMs));
        // Adding 999 rounds the seconds up, so 44001 ms left shows 45 and only 0 ms shows 0.
        return class_2561.method_43469("minigamesarcade.mob_whack.hud", (left + 999) / 1000).getString();
    }

    @Override protected void resetGame() {
        for (Pop p : holes) { p.active = false; p.start = -1; p.hitAt = -1; }
        streak = 0; hits = 0; misses = 0; villagersBonked = 0;
    }

    @Override protected void startGame(long now) {
        resetGame();
        // The first mob appears 600 ms after the start.
        nextSpawnMs = now + 600;
    }

    /**
     * Columns sit at 20%, 50% and 80% of the field width. These are field-relative coordinates,
     * and drawHole adds gx0 and gy0.
     */
    private float holeCx(int i) { return fw * (0.20f + 0.30f * (i % 3)); }
    /**
     * Rows are spaced by (fh - 44) / 3. With fh 150 and holeR 18, the hole centres fall at about
     * 40.8, 76.1 and 111.5.
     */
    private float holeCy(int i) { return 30 + (i / 3) * ((fh - 44) / 3.0f) + holeR * 0.6f; }

    private float progress(long now) { return clamp01((now - playStartMs) / 45000f); }

    /** Head height 0..1 including pop/hide animation. */
    private float height(Pop p, long now) {
        if (!p.active) return 0;
        long t = now - p.start;
        // A hit overrides the normal curve: the head sinks linearly from full height to 0 over the
        // 220 ms after the whack.
        if (p.hitAt >= 0) return clamp01(1f - (now - p.hitAt) / 220f);
        // Otherwise the head rises over RISE_MS with an overshoot ease, holds for stay, then falls
        // linearly over another RISE_MS.
        if (t < RISE_MS) return easeOutBack(t / (float) RISE_MS);
        if (t < RISE_MS + p.stay) return 1f;
        return clamp01(1f - (t - RISE_MS - p.stay) / (float) RISE_MS);
    }

    @Override protected void tickGame(long now) {
        if (now - playStartMs >= 45000) {
            // A perfect run needs no villager hits, no misses and at least 21 hits.
            perfect = villagersBonked == 0 && misses == 0 && hits > 20;
            playSound(class_3417.field_14793, 1f, 0.8f);
            queueSound(150, class_3417.field_14793, 0.8f, 0.8f);
            finishRun();
            return;
        }
        int up = 0;
        for (Pop p : holes) {
            if (!p.active) continue;
            long t = now - p.start;
            // A whacked mob is retired 240 ms after the hit, once its 220 ms sink is over. An
            // unhit mob is retired 130 ms after its stay ends, when its fall is complete.
            boolean done = p.hitAt >= 0 ? (now - p.hitAt) > 240 : t > RISE_MS + p.stay + 130;
            if (done) {
                // Letting any mob but a villager escape ends the streak.
                if (p.hitAt < 0 && p.mob != Mob.VILLAGER) streak = 0;
                p.active = false;
            } else up++;
        }
        float prog = progress(now);
        // At most three mobs are up at once. When the cap or the timer blocks spawning,
        // nextSpawnMs stays as it is, so a spawn happens on the first tick after a slot frees.
        if (now >= nextSpawnMs && up < 3) {
            int free = 0;
            for (Pop p : holes) if (!p.active) free++;
            if (free > 0) {
                // pick counts down over the inactive holes only, so each free hole is equally
                // likely.
                int pick = random.nextInt(free);
                for (Pop p : holes) {
                    if (p.active) continue;
                    if (pick-- > 0) continue;
                    int roll = random.nextInt(100);
                    // Rolls 0–5 give a golden zombie (6%), 6–25 a villager (20%), 26–49 a creeper
                    // (24%) and 50–99 a zombie (50%).
                    p.mob = roll < 6 ? Mob.GOLDEN : roll < 26 ? Mob.VILLAGER
                            : roll < 50 ? Mob.CREEPER : Mob.ZOMBIE;
                    // The stay shrinks from 1100 ms at the start to 600 ms at the end. Halfway
                    // through, a creeper stays 850 * 7 / 10 = 595 ms and a villager stays 1050 ms.
                    long baseStay = (long) (1100 - 500 * prog);
                    p.stay = switch (p.mob) {
                        case CREEPER -> baseStay * 7 / 10;
                        case GOLDEN -> baseStay / 2;
                        case VILLAGER -> baseStay + 200;
                        default -> baseStay;
                    };
                    p.start = now;
                    p.hitAt = -1;
                    p.active = true;
                    playSound(class_3417.field_15204, 0.8f + random.nextFloat() * 0.4f, 0.2f);
                    break;
                }
            }
            // The gap to the next spawn shrinks from 900 ms to 380 ms, plus up to 119 ms of random
            // jitter.
            long interval = (long) (900 - 520 * prog);
            nextSpawnMs = now + interval + random.nextInt(120);
        }
    }

    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        // Only the primary button counts. Every left click returns true and ends as either a hit
        // or a miss.
        if (button != 0) return false;
        long now = ArcadeFrame.now();
        swingMs = now; swingX = (float) fx; swingY = (float) fy;
        for (int i = 0; i < holes.length; i++) {
            Pop p = holes[i];
            float h = height(p, now);
            // Heads below 35% height and mobs already hit can't be whacked. Clicks on them fall
            // through and can count as a miss.
            if (!p.active || p.hitAt >= 0 || h < 0.35f) continue;
            float cx = holeCx(i), headSize = holeR * 1.25f;
            // The hit box is the head square widened by 2 px on each side, running from 2 px above
            // its top to 4 px below the hole centre. With holeR 18 and a fully raised head, it is
            // 26.5 px wide and its top sits 24.5 px above the centre.
            float top = holeCy(i) - headSize * h - 2;
            if (fx >= cx - headSize / 2 - 2 && fx <= cx + headSize / 2 + 2
                    && fy >= top - 2 && fy <= holeCy(i) + 4) {
                // Only the first matching hole in index order is hit.
                whack(p, cx, top + headSize / 2, now);
                return true;
            }
        }
        // A left click that hits no head counts as a miss, which rules out a perfect run.
        misses++;
        playSound(class_3417.field_15047, 0.7f, 0.35f);
        burst((float) fx, (float) fy, 5, 0xFF8D6E63, 0.04f, 300);
        return true;
    }

    private void whack(Pop p, float x, float y, long now) {
        p.hitAt = now;
        if (p.mob == Mob.VILLAGER) {
            villagersBonked++;
            streak = 0;
            // A villager costs 30 points and resets the streak, but counts as neither a hit nor a
            // miss.
            addScore(-30, x, y - 6, 0xFFFF5252);
            playUi(class_3417.field_15008, 1f, 0.8f);
            flash(0xFF3030, 200, 80);
            shake(220, 3.0f);
            floatText(x, y + 8, class_2561.method_43471("minigamesarcade.mob_whack.villager").getString(), 0xFFFF8A80, 0.7f);
            return;
        }
        hits++;
        int base = switch (p.mob) {
            case CREEPER -> 25;
            case GOLDEN -> 50;
            default -> 10;
        };
        // The bonus uses the streak before this hit: +5 per earlier consecutive hit, capped at 25
        // from the sixth hit on. For example, a creeper as the third hit in a row scores 25 + 10 =
        // 35.
        int bonus = Math.min(25, streak * 5);
        streak++;
        int col = p.mob == Mob.GOLDEN ? 0xFFFFD54F : p.mob == Mob.CREEPER ? 0xFF39FF6A : 0xFF9CCC65;
        addScore(base + bonus, x, y - 6, col);
        burst(x, y, p.mob == Mob.GOLDEN ? 26 : 12, col, 0.08f, 420);
        burst(x, y, 6, 0xFFFFF59D, 0.05f, 300);
        shake(90, 1.5f);
        switch (p.mob) {
            case CREEPER -> playUi(class_3417.field_15192, 1.2f, 0.6f);
            case GOLDEN -> {
                playSound(class_3417.field_14622, 2f, 0.7f);
                queueSound(70, class_3417.field_14622, 2f, 0.5f);
                playUi(class_3417.field_15088, 1.4f, 0.5f);
            }
            default -> playUi(class_3417.field_15088, 1f + random.nextFloat() * 0.3f, 0.6f);
        }
        playSound(class_3417.field_15047, 1.4f, 0.5f);
        // The popup text shows from the third consecutive hit, while the field header shows the
        // streak from the second.
        if (streak >= 3) floatText(x, y + 10, "STREAK x" + streak, ArcadeFrame.rainbow(now, 0), 0.7f);
    }

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0, y0 = gy0;
        g.fillGradient(x0, y0, x0 + fw, y0 + fh, 0xFF2E5E1E, 0xFF1C3D12); // turf
        // Faint vertical stripes, 8 px wide, are drawn every 16 px.
        for (int i = 0; i < fw; i += 16) g.fill(x0 + i, y0, x0 + i + 8, y0 + fh, 0x0AFFFFFF);
        if (state == State.PLAYING) {
            float p = progress(now);
            // A dark overlay grows to alpha 80 by the end of the round.
            g.fill(x0, y0, x0 + fw, y0 + fh, ArcadeFrame.withAlpha(0x0A0A30, (int) (80 * p)));
        }
        for (int i = 0; i < holes.length; i++) drawHole(g, i, now);

        // header inside the field: time bar + streak
        if (state == State.PLAYING) {
            float left = 1 - progress(now);
            int bw = (int) ((fw - 8) * left);
            // In the last 20% of the time, the bar blinks red every 150 ms.
            int col = left < 0.2f && (now / 150) % 2 == 0 ? 0xFFFF5252 : 0xFFFFB74D;
            g.fill(x0 + 4, y0 + 3, x0 + 4 + bw, y0 + 5, col);
            if (streak >= 2)
                ArcadeFrame.scaledText(g, field_22793, "STREAK x" + streak, x0 + fw / 2f, y0 + 8, 0.8f, ArcadeFrame.rainbow(now, 0.2f), true);
        }

        // swinging mallet cursor
        if (mouseX >= x0 && mouseX < x0 + fw && mouseY >= y0 && mouseY < y0 + fh) {
            // 999 means no recent swing, so the mallet rests at its base angle.
            long sw = swingMs >= 0 ? now - swingMs : 999;
            // For 120 ms after a click, the mallet swings back from -0.9 rad to rest, on top of
            // the 0.45 rad base tilt.
            float ang = sw < 120 ? -0.9f * (1 - sw / 120f) : 0f;
            g.pose().pushMatrix();
            g.pose().translate(mouseX, mouseY);
            g.pose().rotate(ang + 0.45f);
            g.fill(-1, -2, 2, 18, 0xFF8D5A2B); // handle
            g.fill(-1, -2, 0, 18, 0xFFB07840);
            g.fill(-9, -9, 10, -1, 0xFF6D6D78); // head
            g.fill(-9, -9, 10, -7, 0xFF9E9EAA);
            g.fill(-10, -8, -8, -2, 0xFF4A4A54);
            g.fill(9, -8, 11, -2, 0xFF4A4A54);
            g.pose().popMatrix();
            if (sw < 160) {
                // An impact ring grows and fades over 160 ms after a click.
                int a = (int) (0xB0 * (1 - sw / 160f));
                ArcadeFrame.disc(g, mouseX, mouseY - 4, 4f + sw / 16f, ArcadeFrame.withAlpha(0xFFFFFF, a / 3));
            }
        }
    }

    private void drawHole(GuiGraphicsExtractor g, int i, long now) {
        float cx = gx0 + holeCx(i), cy = gy0 + holeCy(i), r = holeR;
        // hole rim (oval) + dark interior
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        // Squashing y to 0.38 turns the discs into ovals. The three layered discs give the rim,
        // the inner edge and the dark interior.
        g.pose().scale(1.0f, 0.38f);
        ArcadeFrame.disc(g, 0, 2, r + 4, 0xFF5D4037);
        ArcadeFrame.disc(g, 0, 0, r + 1, 0xFF3E2723);
        ArcadeFrame.disc(g, 0, 0, r - 1, 0xFF120A08);
        g.pose().popMatrix();

        Pop p = holes[i];
        float h = height(p, now);
        if (h > 0.01f) {
            // Faces are 1.25 times the hole radius wide.
            int size = Math.round(r * 1.25f);
            // villager faces are taller than wide
            int faceH = p.mob == Mob.VILLAGER ? Math.round(size * 1.25f) : size;
            // On a hit, the face starts at 70% of its height and returns to full height over 220
            // ms.
            float squash = p.hitAt >= 0 ? 1f - 0.3f * clamp01(1f - (now - p.hitAt) / 220f) : 1f;
            int drawH = Math.round(faceH * squash);
            int x = Math.round(cx - size / 2f);
            // top moves down by the squashed amount, so a squashed face keeps the same lower edge
            // as an unsquashed one.
            int top = Math.round(cy - faceH * h + (faceH - drawH));
            int clipBottom = Math.round(cy + 1);
            // Clipping just below the hole centre hides whatever is below ground, so the head
            // seems to rise out of the hole.
            g.enableScissor(gx0, gy0, gx0 + fw, Math.min(gy0 + fh, clipBottom));
            int bodyCol = switch (p.mob) {
                case CREEPER -> 0xFF4CAF50;
                case GOLDEN -> 0xFFC9A227;
                case VILLAGER -> 0xFF6D4C41;
                default -> 0xFF26A69A;
            };
            // The body is drawn under the face and stays mostly clipped until the head is high.
            g.fill(x + 2, top + drawH, x + size - 2, top + drawH + size, bodyCol);
            switch (p.mob) {
                // Each blit samples an 8-by-8 texel region at (8, 8), or 8 by 10 for the villager,
                // and scales it to size by drawH. The last pair of values is the texture size.
                case CREEPER -> g.blit(RenderPipelines.GUI_TEXTURED, CREEPER_TEX, x, top, 8, 8, size, drawH, 8, 8, 64, 32);
                // The golden mob reuses the zombie face with a gold tint.
                case GOLDEN -> g.blit(RenderPipelines.GUI_TEXTURED, ZOMBIE_TEX, x, top, 8, 8, size, drawH, 8, 8, 64, 64, 0xFFFFD54F);
                // villager face plus a drawn nose
                case VILLAGER -> {
                    g.blit(RenderPipelines.GUI_TEXTURED, VILLAGER_TEX, x, top, 8, 8, size, drawH, 8, 10, 64, 64);
                    int nose = Math.max(2, size / 4);
                    g.fill(x + size / 2 - nose / 2, top + drawH * 6 / 10,
                            x + size / 2 + (nose + 1) / 2, top + drawH * 9 / 10, 0xFFA97B5C);
                }
                default -> g.blit(RenderPipelines.GUI_TEXTURED, ZOMBIE_TEX, x, top, 8, 8, size, drawH, 8, 8, 64, 64);
            }
            // Sparks show in one of every three 90 ms slots, at a random point on the face.
            if (p.mob == Mob.GOLDEN && (now / 90) % 3 == 0) { // glitter sparks
                int sx = x + random.nextInt(Math.max(1, size));
                int sy = top + random.nextInt(Math.max(1, drawH));
                g.fill(sx, sy - 1, sx + 1, sy + 2, 0xFFFFFFFF);
                g.fill(sx - 1, sy, sx + 2, sy + 1, 0xFFFFFFFF);
            }
            if (p.hitAt >= 0) {
                g.fill(x, top, x + size, top + drawH, ArcadeFrame.withAlpha(p.mob == Mob.VILLAGER ? 0xFF0000 : 0xFFFFFF, 0x70));
                float a = (now - p.hitAt) / 60f; // whack stars
                for (int k = 0; k < 3; k++) {
                    // Three stars sit 2.094 rad apart, a third of a turn, and circle at 1 rad per
                    // 60 ms.
                    float ang = a + k * 2.094f;
                    int sx = Math.round(cx + (float) Math.cos(ang) * size * 0.5f);
                    int sy = Math.round(top - 3 + (float) Math.sin(ang) * 2f);
                    g.fill(sx - 1, sy - 1, sx + 2, sy + 2, 0xFFFFEB3B);
                }
            }
            g.disableScissor();
            // hole front lip drawn over the body so heads emerge from the ground
            g.pose().pushMatrix();
            g.pose().translate(cx, cy + 1);
            g.pose().scale(1.0f, 0.2f);
            ArcadeFrame.disc(g, 0, 0, r + 1, 0xFF4E342E);
            g.pose().popMatrix();
        }
    }

    @Override protected String overDetail() {
        // Fills the result text with hits, misses and villagers bonked, in that order.
        return class_2561.method_43469("minigamesarcade.mob_whack.detail", hits, misses, villagersBonked).getString();
    }
}
