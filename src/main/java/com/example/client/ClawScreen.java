/*
 * Runs a client-side claw game for one machine position. A start request goes to the server, the
 * reply's token unlocks steering, and a release sends the claw position, scaled by ten, back to
 * the server to be judged. The phase moves IDLE → STARTING → STEER → DROP → DONE, and each render
 * pass calls update, which moves the claw, runs the timeouts and steps the drop animation until
 * finish settles the message. Layouts are flat integer lists of (kind, x×10, z×10) triples, read
 * by the pit drawing, the prize board and the result's grabbed slot index. A simple perspective
 * projection maps pit units (x 0..100, z 0..60) to pixels, and the prizes and the claw are painted
 * back to front by depth.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.network.ClawNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

/** 2.5D claw machine screen: the player steers, the server decides the grab. */
@Environment(EnvType.CLIENT)
public class ClawScreen extends CompatScreen {
    /**
     * FW×FH is the pit frame in pixels, and also the scissor and CRT rectangle. PANEL_H is passed
     * to the cabinet drawing, and BOARD_W is the width of the optional prize board.
     */
    private static final int FW = 220, FH = 150, PANEL_H = 26, BOARD_W = 104;
    private static final float TOP_H = 64f;

    /** Durations of the drop animation phases. */
    private static final long DESCEND_MS = 750, CLOSE_MS = 300, RISE_MS = 750, MOVE_MS = 900, RELEASE_MS = 350;

    private final class_2338 pos;
    /**
     * Pile to draw when the machine has no live stocked layout. It is also the pile frozen for the
     * duration of a drop, so the server's grabbed index points into it.
     */
    private List<Integer> layout;
    /**
     * Post-result pile from the server, held back until finish or the next start so the pile
     * doesn't jump mid-animation.
     */
    private List<Integer> nextLayout;

    private enum Phase { IDLE, STARTING, STEER, DROP, DONE }
    private Phase phase = Phase.IDLE;
    /**
     * token is zero when there is no grab to send. startMs drives the 15 s steering limit and
     * startRequestMs the 4 s start timeout. dropMs is the animation origin, and it is shifted
     * forward while the verdict is pending.
     */
    private long token, startMs, startRequestMs, dropMs, resultMs = -1;
    /**
     * Claw position in pit units, clamped in update to x 0..100 and z 0..60. dropX and dropZ
     * freeze the release point for the animation.
     */
    private float clawX = 50f, clawZ = 30f, dropX, dropZ;
    private boolean resultIn, accepted;
    /**
     * -1 means nothing was picked up. Otherwise it is the triple index (slot) within layout.
     */
    private int grabbed = -1;
    private boolean slipped;
    private String prizeWon = "", message = "";
    private boolean messageBad;
    private long lastFrameMs = ArcadeFrame.now();
    /**
     * Indexed by keyIndex. A flag stays true from press to release, so update moves the claw every
     * frame the key is held.
     */
    private final boolean[] held = new boolean[4]; // left/right/back/forward
    private long lastMoveSoundMs;

    /**
     * Top-left corner of the pit frame. boardX of -1 means the screen is too narrow for the prize
     * board.
     */
    private int x0, y0, boardX = -1;

    /**
     * The layout is copied, so later reassignments here never touch the caller's list.
     */
    public ClawScreen(class_2338 pos, List<Integer> layout) {
        super(class_2561.method_43471("block.minigamesarcade.claw_machine"));
        this.pos = pos;
        this.layout = new ArrayList<>(layout);
    }

    @Override
    protected void method_25426() {
        // Wide layout when there is room: prize board beside the machine.
        int cabinetW = FW + 16;
        // Worked example at width 400: cabinetW is 236 and 236+10+104+16 = 366 ≤ 400, so the board
        // is shown. totalW becomes 350, left = 200−175 = 25, x0 = 33 and boardX = 33+220+18 = 271.
        boolean board = this.field_22789 >= cabinetW + 10 + BOARD_W + 16;
        int totalW = cabinetW + (board ? 10 + BOARD_W : 0);
        int left = this.field_22789 / 2 - totalW / 2;
        this.x0 = left + 8;
        int totalH = FH + PANEL_H + 34;
        // Centers the FH+PANEL_H+34 = 210 px block vertically, never above 4 px, then offsets 28
        // px for the marquee. At height 300 that gives max(4, 45)+28 = 73.
        this.y0 = Math.max(4, this.field_22790 / 2 - totalH / 2) + 22 + 6;
        this.boardX = board ? x0 + FW + 8 + 10 : -1;
    }

    private void play(class_3414 sound, float pitch, float volume) {
        field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
    }

    private boolean canPlay() {
        // Two coins is the price the messages show. This is only a client-side gate; a server
        // refusal still arrives through onStarted.
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= 2;
    }

    private ClawMachineBlockEntity machine() {
        // Yields null with no client world or when the block entity at pos is not a claw machine.
        // Callers then treat the machine as not sold out and with no live layout.
        return field_22787 != null && field_22787.field_1687 != null
                && field_22787.field_1687.method_8321(pos) instanceof ClawMachineBlockEntity be ? be : null;
    }

    private boolean soldOut() {
        ClawMachineBlockEntity be = machine();
        return be != null && be.soldOut();
    }

    /** The layout to render: the machine's live layout, except during a drop, where
     *  the pile played against stays frozen. */
    private List<Integer> pit() {
        // Outside a drop, a stocked machine's live layout wins. During DROP the frozen layout
        // keeps slot indices stable.
        if (phase != Phase.DROP) {
            ClawMachineBlockEntity be = machine();
            if (be != null && be.stocked()) return be.layout();
        }
        return layout;
    }

    private String restockIn() {
        ClawMachineBlockEntity be = machine();
        if (be == null || field_22787.field_1687 == null) return "";
        // Converts remaining ticks to seconds, rounding up at 20 ticks per second. For example,
        // 1300 ticks gives 1319/20 = 65, shown as "1:05"; a restock time already passed shows
        // "0:00".
        long sec = (Math.max(0, be.nextRestock() - field_22787.field_1687.method_8510()) + 19) / 20;
        return String.format("%d:%02d", sec / 60, sec % 60);
    }

    // ------------------------------------------------------------------

    private void requestStart() {
        // Presses while starting, steering or dropping are ignored, so at most one start request
        // is in flight.
        if (phase != Phase.IDLE && phase != Phase.DONE) return;
        if (soldOut()) {
            this.message = class_2561.method_43471("minigamesarcade.claw.sold_out").getString();
            this.messageBad = true;
            play(class_3417.field_14624.comp_349(), 0.6f, 0.8f);
            return;
        }
        if (!canPlay()) {
            this.message = class_2561.method_43469("minigamesarcade.coin.need", 2).getString();
            this.messageBad = true;
            play(class_3417.field_14624.comp_349(), 0.6f, 0.8f);
            return;
        }
        // The pit that has been on screen all game long is the one being played.
        if (nextLayout != null) {
            // Promotes the pending pile so layout matches what was last shown.
            layout = nextLayout;
            nextLayout = null;
        }
        // Stays STARTING until onStarted answers or update gives up after 4 s.
        phase = Phase.STARTING;
        startRequestMs = ArcadeFrame.now();
        message = "";
        play(class_3417.field_14627, 1.6f, 0.5f);
        ClientPlayNetworking.send(new ClawNetworking.ClawStartPayload(pos));
    }

    public void onStarted(ClawNetworking.ClawStartedPayload payload) {
        // Ignores replies for other machines, and replies that arrive after the timeout has
        // already returned the phase to IDLE.
        if (!payload.pos().equals(pos) || phase != Phase.STARTING) return;
        if (!payload.ok()) {
            phase = Phase.IDLE;
            messageBad = true;
            // Maps the status to a message key: no funds, sold out, or coin.invalid for any other
            // status. Every key gets the argument 2.
            message = class_2561.method_43469(payload.status() == ClawNetworking.START_NO_FUNDS ? "minigamesarcade.coin.need"
                    : payload.status() == ClawNetworking.START_SOLD_OUT ? "minigamesarcade.claw.sold_out" : "minigamesarcade.coin.invalid", 2).getString();
            play(class_3417.field_14624.comp_349(), 0.6f, 0.8f);
            return;
        }
        // Kept for the drop payload and cleared once the drop is sent. The claw returns to the pit
        // center (50, 30) and the previous result is wiped.
        this.token = payload.token();
        phase = Phase.STEER;
        startMs = ArcadeFrame.now();
        clawX = 50f;
        clawZ = 30f;
        resultIn = false;
        grabbed = -1;
        slipped = false;
        prizeWon = "";
        play(class_3417.field_18311.comp_349(), 1.0f, 0.5f);
        play(class_3417.field_18311.comp_349(), 1.5f, 0.4f);
    }

    /** Releases the claw at its current position and reports the drop to the server. */
    private void drop() {
        // Only a steering claw can drop, which covers both the key and the auto-drop at 15 s.
        if (phase != Phase.STEER) return;
        // Drop onto the pit that was rendered: the result indices refer to the pile we played against.
        this.layout = new ArrayList<>(pit());
        phase = Phase.DROP;
        dropMs = ArcadeFrame.now();
        dropX = clawX;
        dropZ = clawZ;
        play(class_3417.field_15134, 1.6f, 0.4f);
        ClientPlayNetworking.send(
                new ClawNetworking.ClawDropPayload(pos, token, Math.round(dropX * 10), Math.round(dropZ * 10)));
        token = 0; // the grab is played: pressing again must not send a second release
    }

    public void onResult(ClawNetworking.ClawResultPayload payload) {
        // Matches by position only. The first pile is the one the grab was judged against; the
        // second is shown after the animation.
        if (!payload.pos().equals(pos)) return;
        this.resultIn = true;
        this.resultMs = ArcadeFrame.now();
        this.accepted = payload.accepted();
        this.grabbed = payload.grabbed();
        this.slipped = payload.slipped();
        this.prizeWon = payload.prize();
        // Taking the server's before pile ensures grabbed indexes the same list that is drawn
        // during the drop.
        this.layout = new ArrayList<>(payload.before());
        this.nextLayout = new ArrayList<>(payload.layout());
    }

    @Override
    public void method_25432() {
        // The claw is already over the pit: a release is better than a forfeit.
        if (phase == Phase.STEER && token != 0) drop();
        // Drops before the parent close logic, so the release payload is sent while the screen is
        // still set up.
        super.method_25432();
    }

    private static int keyIndex(int key) {
        // Returns -1 for any key that is not a steering key, so the callers fall through to their
        // other handling.
        return switch (key) {
            case 65, 263 -> 0;    // A / Left
            case 68, 262 -> 1;    // D / Right
            case 87, 265 -> 2;    // W / Up = back
            case 83, 264 -> 3;    // S / Down = forward
            default -> -1;
        };
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Escape closes the screen directly instead of going through the parent key handling.
        if (key == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        // Steering keys stay held until released.
        int idx = keyIndex(key);
        if (idx >= 0) {
            held[idx] = true;
            return true;
        }
        return switch (key) {
            case GLFW.GLFW_KEY_SPACE, GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                // A restart from DONE is allowed only once the full 3050 ms animation plus 300 ms
                // has passed since dropMs. Since dropMs shifts while the verdict is pending, this
                // counts from the end of the wait.
                if (phase == Phase.STEER) drop();
                else if (phase == Phase.IDLE
                        || (phase == Phase.DONE && ArcadeFrame.now() - dropMs > totalAnim() + 300)) requestStart();
                yield true;
            }
            default -> super.keyPressed(event);
        };
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Consumes steering key releases so the flag always clears, whatever the phase.
        int idx = keyIndex(event.key());
        if (idx >= 0) {
            held[idx] = false;
            return true;
        }
        return super.keyReleased(event);
    }

    private long totalAnim() {
        // 750 + 300 + 750 + 900 + 350 = 3050 ms from release to finish.
        return DESCEND_MS + CLOSE_MS + RISE_MS + MOVE_MS + RELEASE_MS;
    }

    private void update(long now) {
        // Frame time is capped at 0.1 s, so a stall moves the claw at most about 3.1 units instead
        // of jumping across the pit.
        float dt = Math.min(0.1f, (now - lastFrameMs) / 1000f);
        lastFrameMs = now;

        // A start with no server answer within 4 s is abandoned, so the player can try again.
        if (phase == Phase.STARTING && now - startRequestMs > 4000) {
            phase = Phase.IDLE;
            message = class_2561.method_43471("minigamesarcade.coin.no_response").getString();
            messageBad = true;
        }
        if (phase == Phase.STEER) {
            // Opposite keys cancel to 0. Back raises z toward the far wall, and forward lowers it.
            float dx = (held[1] ? 1 : 0) - (held[0] ? 1 : 0);
            float dz = (held[2] ? 1 : 0) - (held[3] ? 1 : 0);
            // 31.04 units per second, so crossing the full 100-unit width takes about 3.2 s, and
            // about 1.9 s across the 60-unit depth.
            float speed = 31.04f * dt;
            clawX = Math.max(0f, Math.min(100f, clawX + dx * speed));
            clawZ = Math.max(0f, Math.min(60f, clawZ + dz * speed));
            // Quiet click while the claw moves
            if ((dx != 0 || dz != 0) && now - lastMoveSoundMs > 140) {
                lastMoveSoundMs = now;
                play(class_3417.field_15204.comp_349(), 0.6f, 0.12f);
            }
            // The 15 s limit is counted from startMs, set when the server accepted the start.
            if (now - startMs >= 15000) drop(); // auto-drop when time runs out
        }
        if (phase == Phase.DROP) {
            // Elapsed animation time, which clawPose and drawPit also derive from dropMs.
            long t = now - dropMs;
            long hold = DESCEND_MS + CLOSE_MS; // the claw waits at the bottom for the result
            // While no result has arrived after the 1050 ms descend+close, dropMs is pulled
            // forward each frame so t stays at 1050. The claw sits closed on the floor, and the
            // rise resumes from there once the result lands.
            if (!resultIn && t > hold) {
                dropMs = now - hold; // freeze at depth until the verdict lands
            } else if (t >= totalAnim()) {
                // Reached only after the result, because the clamp above holds t at 1050 until
                // then.
                finish();
            } else if (slipped && t > hold + RISE_MS * 0.6f && t < hold + RISE_MS * 0.6f + 60) {
                // The prize slips at 0.6 of the rise: the rattle is it hitting the pit floor.
                play(class_3417.field_15095, 1.2f, 0.6f);
            }
        }
    }

    private void finish() {
        // Message priority: server rejection, then a won prize, then a slip, then a plain miss.
        // Only a win sets messageBad to false.
        phase = Phase.DONE;
        if (!accepted) {
            message = class_2561.method_43471("minigamesarcade.claw.rejected").getString();
            messageBad = true;
        } else if (!prizeWon.isEmpty()) {
            message = class_2561.method_43469("minigamesarcade.claw.won",
                    class_2561.method_43471("minigamesarcade.claw.prize." + prizeWon)).getString();
            messageBad = false;
            // Rising arpeggio
            float[] notes = {1f, 1.26f, 1.5f, 2f};
            for (float n : notes) play(class_3417.field_14622.comp_349(), n, 0.5f);
        } else if (slipped) {
            message = class_2561.method_43471("minigamesarcade.claw.slipped").getString();
            messageBad = true;
            play(class_3417.field_18310.comp_349(), 0.8f, 0.5f);
        } else {
            message = class_2561.method_43471("minigamesarcade.claw.missed").getString();
            messageBad = true;
            play(class_3417.field_14624.comp_349(), 0.8f, 0.5f);
        }
        // Swaps in the post-grab pile only now, so it never appears while the animation still uses
        // the old slot positions.
        if (nextLayout != null) {
            layout = nextLayout;
            nextLayout = null;
        }
    }

    // ==== 2.5D projection ==============================================

    /** Depth 0 = front (near), 1 = back (far). */
    private float depth(float z) {
        // Clamps z/60 to 0..1, so even out-of-range z projects onto the pit.
        return Math.max(0f, Math.min(1f, z / 60f));
    }

    private float sx(float x, float z) {
        float d = depth(z);
        // Pit width narrows from 200 px at the front to 144 px at the back. For example, (0, 0)
        // maps to x0+10 and (100, 60) to x0+182.
        float w = 200f - 56f * d;
        return x0 + FW / 2f + ((x / 100f) - 0.5f) * w;
    }

    private float sy(float z, float h) {
        float d = depth(z);
        // The floor line runs from y0+136 at the front to y0+78 at the back, and height shrinks to
        // 75 % at the back. At z 60 and h 64 that gives y0+78−48 = y0+30.
        float floor = (FH - 14f) - 58f * d;
        return y0 + floor - h * (1f - 0.25f * d);
    }

    private float scaleAt(float z) {
        // Sprite scale goes from 1.0 at the front to 0.70 at the far wall.
        return 1f - 0.30f * depth(z);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // State advances inside render extraction, so game time moves once per drawn frame, before
        // anything is painted.
        update(now);

        int x1 = x0 + FW, y1 = y0 + FH;
        ArcadeFrame.drawCabinet(g, this.field_22793, x0, y0, x1, y1,
                class_2561.method_43471("minigamesarcade.claw.marquee").getString(), PANEL_H);

        // Clips the pit contents to the frame, for example a prize falling below the floor into
        // the chute.
        g.enableScissor(x0, y0, x1, y1);
        drawPit(g, now);
        g.disableScissor();

        g.nextStratum();
        drawOverlay(g, now);
        ArcadeFrame.drawCrt(g, x0, y0, x1, y1);
        drawPanel(g, y1 + 6, now);
        if (boardX >= 0) drawPrizeList(g, boardX, y0 - 4, now);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Claw pose {x, z, height, openness} at the given time. */
    private float[] clawPose(long now) {
        // Outside a drop the claw hangs at height 64: fully open while steering, otherwise bobbing
        // ±1.5 and nearly closed at 0.3.
        if (phase != Phase.DROP)
            return new float[]{clawX, clawZ, 64f + (phase == Phase.STEER ? 0f : (float) Math.sin(now / 600.0) * 1.5f),
                    phase == Phase.STEER ? 1f : 0.3f};
        long t = now - dropMs;
        float x = dropX, z = dropZ, h;
        float open = 1f;
        if (t < DESCEND_MS) {
            float p = t / (float) DESCEND_MS;
            // Ease-in fall. Halfway through, p = 0.5 gives h = 64·0.75 = 48.
            h = 64f * (1f - p * p);
        } else if (t < DESCEND_MS + CLOSE_MS) {
            h = 0f;
            // Fingers close from 1 to 0 over 300 ms at the bottom.
            open = 1f - (t - DESCEND_MS) / (float) CLOSE_MS;
        } else if (t < DESCEND_MS + CLOSE_MS + RISE_MS) {
            float p = (t - DESCEND_MS - CLOSE_MS) / (float) RISE_MS;
            // Ease-out rise. open 0.25 shows a held prize, and 0 shows an empty grip.
            h = 64f * (1f - (1f - p) * (1f - p));
            open = grabbed >= 0 ? 0.25f : 0f;
            if (grabbed >= 0) x += (float) Math.sin(t / 45.0) * 0.8f; // the grip wobbles overhead
        } else if (t < DESCEND_MS + CLOSE_MS + RISE_MS + MOVE_MS) {
            float p = (t - DESCEND_MS - CLOSE_MS - RISE_MS) / (float) MOVE_MS;
            // Smoothstep carries the claw to the chute at (7, 7). At p = 0.5, e = 0.5, so a drop
            // at x 57 passes x 32.
            float e = p * p * (3 - 2 * p);
            x = dropX + (7 - dropX) * e;
            z = dropZ + (7 - dropZ) * e;
            h = 64f;
            // A slipped prize has already fallen, so the claw travels closed and empty.
            open = grabbed >= 0 && !slipped ? 0.25f : 0f;
        } else {
            x = 7f;
            z = 7f;
            h = 64f;
            // Fingers open over the last 350 ms above the chute.
            open = Math.min(1f, (t - DESCEND_MS - CLOSE_MS - RISE_MS - MOVE_MS) / (float) RELEASE_MS);
        }
        return new float[]{x, z, h, open};
    }

    private void drawPit(GuiGraphicsExtractor g, long now) {
        int x1 = x0 + FW;
        // Backdrop gradient from the frame top down to the back floor line.
        g.fillGradient(x0, y0, x1, y0 + (int) (sy(60f, 0f) - y0), 0xFF2A0E3E, 0xFF14081F);

        // floor
        float bl = sx(0, 60), br = sx(100, 60), fl = sx(0, 0), fr = sx(100, 0);
        float backY = sy(60, 0), frontY = sy(0, 0);
        // The floor trapezoid is drawn one pixel row at a time, interpolating the left and right
        // edges and the color from back to front.
        for (int y = (int) backY; y < (int) frontY; y++) {
            float p = (y - backY) / (frontY - backY);
            int l = Math.round(bl + (fl - bl) * p), r = Math.round(br + (fr - br) * p);
            int c = ArcadeFrame.lerpColor(0xFF1B0B2B, 0xFF3A1458, p);
            g.fill(l, y, r, y + 1, c);
        }
        // 11 lines along x (every 10 units) and 7 across z (every 10 units) make the grid.
        for (int i = 0; i <= 10; i++) {
            float x = 100f * i / 10;
            line(g, sx(x, 0), frontY, sx(x, 60), backY, 0x18FF3EC8);
        }
        for (int i = 0; i <= 6; i++) {
            float z = 60f * i / 6;
            float yy = sy(z, 0);
            g.fill(Math.round(sx(0, z)), Math.round(yy), Math.round(sx(100, z)), Math.round(yy) + 1, 0x18FF3EC8);
        }

        // prize chute (front left corner)
        float cx0 = sx(0, 0), cx1 = sx(16, 0), cy0 = sy(16, 0);
        // The chute covers x 0..16 at the front, from the z 16 depth line down to the front edge.
        g.fill(Math.round(cx0), Math.round(cy0), Math.round(cx1), Math.round(frontY), 0xFF000000);
        g.outline(Math.round(cx0), Math.round(cy0), Math.round(cx1 - cx0), Math.round(frontY - cy0),
                now / 300 % 2 == 0 ? 0xFFFFD54F : 0xFFFFB74D);
        ArcadeFrame.scaledText(g, this.field_22793, "PRIZE", (cx0 + cx1) / 2f, cy0 + 3, 0.6f, 0xFFFFD54F, true);

        // === claw + prizes, painter-ordered back to front ===
        float[] claw = clawPose(now);
        long t = now - dropMs;
        long riseStart = DESCEND_MS + CLOSE_MS;
        // The slip point is 1050 + 450 = 1500 ms, at 0.6 of the rise. update plays the rattle
        // right after it.
        long slipAt = riseStart + (long) (RISE_MS * 0.6f);

        // shadow
        float shx = sx(claw[0], claw[1]), shy = sy(claw[1], 0);
        // Shadow width shrinks with depth, e.g. 14 px at the front and about 10 at the back.
        float ss = scaleAt(claw[1]);
        g.fill(Math.round(shx - 7 * ss), Math.round(shy - 1), Math.round(shx + 7 * ss), Math.round(shy + 2),
                0x80000000);

        // cable and aim marker (only while steering)
        if (phase == Phase.STEER) {
            // Dashed cable: 2 px marks every 6 height units from 4 up to the claw height.
            for (float hh = 4; hh < claw[2]; hh += 6) {
                int yy = Math.round(sy(claw[1], hh));
                g.fill(Math.round(shx), yy, Math.round(shx) + 1, yy + 2, 0x40FFFFFF);
            }
            g.outline(Math.round(shx - 6 * ss), Math.round(shy - 2), Math.round(12 * ss), 5, 0x90FFD54F);
        }

        // prizes: each as a deferred draw at its own z, sorted with the claw; the
        // grabbed one rides the claw, a slipped one falls back into the pit.
        List<Draw> draws = new ArrayList<>();
        List<Integer> pit = pit();
        // Only complete triples are read, so a trailing partial entry is skipped.
        for (int i = 0; i + 2 < pit.size(); i += 3) {
            int slot = i / 3;
            int kind = pit.get(i);
            float px = pit.get(i + 1) / 10f, pz = pit.get(i + 2) / 10f;
            class_1799 icon = iconFor(kind);

            // The grabbed slot leaves the pit only after the verdict is in and the rise has
            // started. Before that it still sits on the floor.
            if (phase == Phase.DROP && slot == grabbed && resultIn && t > riseStart) {
                boolean falling = slipped && t > slipAt;
                if (falling) {
                    // The fall lasts 350 ms.
                    float fp = Math.min(1f, (t - slipAt) / 350f);
                    // The prize slides from where the claw lost it to its slot in the
                    // next layout (or its old spot), losing its height on the way.
                    float[] at = clawPoseAt(dropMs + slipAt);
                    // The prize's triple offset is the same in the next layout. Without a matching
                    // entry it falls back to its old spot.
                    int nk = slot * 3;
                    float tx = nextLayout != null && nk + 2 < nextLayout.size()
                            ? nextLayout.get(nk + 1) / 10f : px;
                    float tz = nextLayout != null && nk + 2 < nextLayout.size()
                            ? nextLayout.get(nk + 2) / 10f : pz;
                    float fx = at[0] + (tx - at[0]) * fp, fz = at[1] + (tz - at[1]) * fp;
                    // Height falls quadratically from the slip height. Past fp 0.85 a small sine
                    // bounce is added, and negative values are clamped to 0 in the draw call.
                    float fh = at[2] * (1f - fp * fp)
                            // one soft wobble as it lands
                            + (fp > 0.85f ? (float) Math.sin((fp - 0.85f) * 40f) * 2f : 0f);
                    draws.add(new Draw(fz, () -> drawPrize(g, icon, fx, fz, Math.max(0f, fh))));
                } else {
                    // Release starts at 1050 + 750 + 900 = 2700 ms, when the claw reaches the
                    // chute.
                    boolean released = t > riseStart + RISE_MS + MOVE_MS;
                    if (released) {
                        // falls from the claw into the chute
                        float rp = Math.min(1f, (t - riseStart - RISE_MS - MOVE_MS) / (float) RELEASE_MS);
                        // Drops 80 units over 350 ms from 10 below the claw, bottoming at −20,
                        // below the floor where the scissor hides it.
                        draws.add(new Draw(7f,
                                () -> drawPrize(g, icon, 7f, 7f, Math.max(-20f, claw[2] - 10f - rp * 80f))));
                    } else {
                        // Hangs 10 height units below the claw and sorts at the claw's depth.
                        draws.add(new Draw(claw[1], () -> drawPrize(g, icon, claw[0], claw[1], claw[2] - 10)));
                    }
                }
            } else {
                // Resting prizes sit on the floor at their layout position.
                draws.add(new Draw(pz, () -> drawPrize(g, icon, px, pz, 0)));
            }
        }
        // the claw itself is part of the painter order
        draws.add(new Draw(claw[1] - 0.01f, () -> drawClaw(g, claw, now)));
        // Far-to-near order. The claw's −0.01 key puts it in front of a prize at the same depth,
        // and List.sort is stable, so equal prizes keep pit order.
        draws.sort(Comparator.comparingDouble((Draw d) -> d.z()).reversed());
        for (Draw d : draws) d.r().run();

        // glass reflection along the left edge
        g.fillGradient(x0, y0, x0 + 73, y0 + FH, 0x10FFFFFF, 0x00FFFFFF);
        g.fill(x0 + 30, y0, x0 + 34, y0 + FH, 0x0CFFFFFF); // brace
    }

    /**
     * Depth key plus deferred paint action for the painter sort.
     */
    private record Draw(float z, Runnable r) {}

    /** Re-evaluates the drop pose at an absolute animation time (used to start the
     *  fall exactly where the grab let go). */
    private float[] clawPoseAt(long at) {
        // Takes an absolute time because clawPose subtracts dropMs itself.
        return clawPose(at);
    }

    private class_1799 iconFor(int kind) {
        List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
        // Kinds outside the prize list get the fallback stack instead of throwing.
        return kind >= 0 && kind < prizes.size() ? prizes.get(kind).icon() : class_1799.field_8037;
    }

    private void drawPrize(GuiGraphicsExtractor g, class_1799 icon, float x, float z, float h) {
        // Icon size is 18 px at the front and 12.6 px at the back.
        float s = 18f * scaleAt(z);
        float px = sx(x, z), py = sy(z, h);
        // A ground shadow appears only for a prize lifted more than 1 unit.
        if (h > 1) {
            // ground shadow while the item is lifted
            float sy0 = sy(z, 0);
            g.fill(Math.round(px - s * 0.35f), Math.round(sy0 - 1), Math.round(px + s * 0.35f),
                    Math.round(sy0 + 1), 0x60000000);
        }
        // The icon is anchored bottom-center on the projected point.
        ArcadeFrame.itemIcon(g, icon, px - s / 2, py - s, s);
    }

    private void drawClaw(GuiGraphicsExtractor g, float[] claw, long now) {
        // The body sits 12 px above the projected point, so the finger tips, up to 11·scale long,
        // reach it.
        float x = sx(claw[0], claw[1]), y = sy(claw[1], claw[2]) - 12;
        float s = scaleAt(claw[1]);
        // rail
        int railY = y0 + 4 + Math.round(10 * depth(claw[1]));
        g.fill(x0 + 4, railY, x0 + FW - 4, railY + 2, 0xFF5A5A70);
        g.fill(Math.round(x) - 4, railY - 1, Math.round(x) + 4, railY + 4, 0xFF8A8AA0);
        // wire up to the rail
        g.fill(Math.round(x), railY + 3, Math.round(x) + 1, Math.round(y), 0xFFB0B0C0);

        // body
        int hw = Math.round(5 * s);
        g.fill(Math.round(x) - hw, Math.round(y) - 4, Math.round(x) + hw + 1, Math.round(y) + 1, 0xFFC0C0D0);
        g.fill(Math.round(x) - hw, Math.round(y) - 4, Math.round(x) + hw + 1, Math.round(y) - 3, 0xFFFFFFFF);
        // The lamp blinks green every 200 ms while steering and is magenta otherwise.
        int lamp = phase == Phase.STEER ? (now / 200 % 2 == 0 ? 0xFF39FF6A : 0xFF0E8A45) : 0xFFFF3EC8;
        g.fill(Math.round(x) - 1, Math.round(y) - 3, Math.round(x) + 2, Math.round(y) - 1, lamp);

        // fingers
        float spread = (3 + 6 * claw[3]) * s;
        float len = 11 * s;
        // Three fingers at −1, 0 and +1. Each is two segments, with the tip bending inward to 55 %
        // of the spread.
        for (int i = -1; i <= 1; i++) {
            float tipX = x + i * spread;
            line(g, x + i * 2, y + 1, tipX, y + len * 0.7f, 0xFFD0D0E0);
            line(g, tipX, y + len * 0.7f, x + i * spread * 0.55f, y + len, 0xFFD0D0E0);
        }
    }

    private void line(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, int color) {
        // One step per pixel along the longer axis, at least 1. A zero-length line just plots one
        // pixel twice.
        int steps = Math.max(1, Math.round(Math.max(Math.abs(bx - ax), Math.abs(by - ay))));
        for (int i = 0; i <= steps; i++) {
            float p = i / (float) steps;
            int x = Math.round(ax + (bx - ax) * p), y = Math.round(ay + (by - ay) * p);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    private void drawOverlay(GuiGraphicsExtractor g, long now) {
        int cx = x0 + FW / 2;
        // The message box shows whenever the claw is not steering or dropping.
        if (phase == Phase.IDLE || phase == Phase.STARTING || phase == Phase.DONE) {
            int top = y0 + 8;
            g.fill(x0 + 20, top, x0 + FW - 20, top + 40, 0xB0000000);
            g.outline(x0 + 20, top, FW - 40, 40, ArcadeFrame.withAlpha(0xFFFF3EC8, 0x80));
            if (phase == Phase.STARTING) {
                g.centeredText(this.field_22793,
                        class_2561.method_43471("minigamesarcade.coin.inserting").getString()
                                + ".".repeat((int) (now / 250 % 4)), cx, top + 6, 0xFF39FF6A);
            } else {
                if (!message.isEmpty())
                    ArcadeFrame.scaledText(g, this.field_22793, message, cx, top + 5, 1f,
                            messageBad ? 0xFFFFB74D : ArcadeFrame.rainbow(now, 0), true);
                if (soldOut()) {
                    // With a message shown, the sold-out badge alternates with it every 1.5 s.
                    // With no message it stays on.
                    if (message.isEmpty() || now / 1500 % 2 == 0) {
                        // blinking sold-out badge
                        g.fill(x0 + 21, top + 1, x0 + FW - 21, top + 15, 0xE0100818);
                        ArcadeFrame.scaledText(g, this.field_22793,
                                class_2561.method_43471("minigamesarcade.claw.sold_out").getString(), cx, top + 5, 1f,
                                now / 400 % 2 == 0 ? 0xFFFF5252 : 0xFFFFB74D, true);
                    }
                    // time until the next restock
                    g.centeredText(this.field_22793,
                            class_2561.method_43469("minigamesarcade.claw.restock_in", restockIn()).getString(),
                            cx, top + 18, 0xFFFFB74D);
                } else if (canPlay()) {
                    // The start prompt blinks every 450 ms.
                    if (now / 450 % 2 == 0)
                        g.centeredText(this.field_22793,
                                class_2561.method_43469(ClientArcadeState.freePlay()
                                        ? "minigamesarcade.claw.start_free" : "minigamesarcade.claw.start", 2)
                                        .getString(), cx, top + 18, 0xFF7CFF5A);
                } else {
                    g.centeredText(this.field_22793,
                            class_2561.method_43469("minigamesarcade.coin.need", 2).getString(), cx, top + 18,
                            0xFFFFB74D);
                }
                // controls line, very small
                g.pose().pushMatrix();
                // Shifting by width×0.375, half of the 0.75-scaled width, centers the small line
                // on cx.
                g.pose().translate(cx - this.field_22793.method_1727(class_2561.method_43471("minigamesarcade.claw.controls").getString()) * 0.375f, top + 30);
                g.pose().scale(0.75f, 0.75f);
                g.text(this.field_22793, class_2561.method_43471("minigamesarcade.claw.controls").getString(), 0, 0, 0xFF8A93A8, true);
                g.pose().popMatrix();
            }
        }

        // the 15-second drop timer bar
        if (phase == Phase.STEER) {
            // Time remaining, clamped at 0. f is that fraction of the 15 s.
            long left = Math.max(0, 15000 - (now - startMs));
            float f = left / 15000f;
            int bw = 200;
            g.fill(x0 + 10, y0 + FH - 7, x0 + 10 + bw, y0 + FH - 3, 0xFF14141E);
            // Below 25 % (3.75 s) the bar flashes red every 120 ms. Otherwise it blends from red
            // to green, e.g. 7.5 s left gives f 0.5, halfway.
            int col = f < 0.25f && now / 120 % 2 == 0 ? 0xFFFF5252 : ArcadeFrame.lerpColor(0xFFFF5252, 0xFF39FF6A, f);
            g.fill(x0 + 10, y0 + FH - 7, x0 + 10 + Math.round(bw * f), y0 + FH - 3, col);
            String time = String.format("%.1f", left / 1000f);
            g.text(this.field_22793, time, x0 + FW - 10 - this.field_22793.method_1727(time), y0 + FH - 18, col, true);
        }
    }

    private void drawPanel(GuiGraphicsExtractor g, int pTop, long now) {
        ArcadeFrame.drawWallet(g, this.field_22793, x0, pTop + 2, 58, ClientArcadeState.wallet(), ClientArcadeState.freePlay());
        ArcadeFrame.drawCoinSlot(g, this.field_22793, x0 + FW - 110 + 14, pTop + 2, canPlay(), ClientArcadeState.freePlay(), false, 2);
        String hint = class_2561.method_43471("minigamesarcade.menu.esc").getString();
        g.pose().pushMatrix();
        // Right-aligns the hint using its width scaled by 0.75.
        g.pose().translate(x0 + FW - this.field_22793.method_1727(hint) * 0.75f - 1, pTop + 9);
        g.pose().scale(0.75f, 0.75f);
        g.text(this.field_22793, hint, 0, 0, 0xFF8A93A8, true);
        g.pose().popMatrix();
    }

    /** Prize board: every prize kind with the count currently in the pit; disc
     *  prizes are only listed while some are in stock. */
    private void drawPrizeList(GuiGraphicsExtractor g, int x, int y, long now) {
        List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
        // Counts each kind in the shown pile. Out-of-range kinds are skipped so the array index
        // stays valid.
        int[] inStock = new int[prizes.size()];
        List<Integer> pit = pit();
        for (int i = 0; i + 2 < pit.size(); i += 3) {
            int k = pit.get(i);
            if (k >= 0 && k < inStock.length) inStock[k]++;
        }
        List<Integer> rows = new ArrayList<>(prizes.size());
        for (int i = 0; i < prizes.size(); i++)
            if (inStock[i] > 0 || !prizes.get(i).id().startsWith("arcade_disc_")) rows.add(i);
        // Row height fits the remaining screen space, kept between 8 and 11. With height 300, y 69
        // and 10 rows, 207/10 = 20 is capped to 11.
        int rowH = Math.max(8, Math.min(11, (this.field_22790 - y - 4 - 20) / Math.max(1, rows.size())));
        int h = 16 + rows.size() * rowH + 4;
        g.fill(x, y, x + BOARD_W, y + h, 0xE0100818);
        g.outline(x, y, BOARD_W, h, 0xFFFF3EC8);
        ArcadeFrame.glowTextCentered(g, this.field_22793, class_2561.method_43471("minigamesarcade.claw.prizes").getString(),
                x + BOARD_W / 2, y + 4, 0xFFFFD54F, 64);
        for (int row = 0; row < rows.size(); row++) {
            int i = rows.get(row);
            ArcadeEconomy.ClawPrize p = prizes.get(i);
            int ry = y + 16 + row * rowH;
            ArcadeFrame.itemIcon(g, p.icon(), x + 4, ry, Math.min(9, rowH - 1));
            String name = class_2561.method_43471(p.nameKey()).getString();
            g.pose().pushMatrix();
            g.pose().translate(x + 16, ry + 2);
            g.pose().scale(0.7f, 0.7f);
            // gamba prizes read gold
            boolean gamba = p.id().startsWith("gamba_");
            // Color precedence: grey when none are in stock, then gold for gamba_ ids, then
            // rainbow for rare prizes, then pale white. The text shadow is drawn only for stocked
            // rows.
            int col = inStock[i] == 0 ? 0xFF5A5468 : gamba ? 0xFFFFD54F
                    : p.rare() ? ArcadeFrame.rainbow(now, i * 0.1f) : 0xFFE6ECFF;
            g.text(this.field_22793, name, 0, 0, col, inStock[i] > 0);
            g.pose().popMatrix();
            if (inStock[i] > 0) {
                String n = "x" + inStock[i];
                g.pose().pushMatrix();
                g.pose().translate(x + BOARD_W - 4 - this.field_22793.method_1727(n) * 0.7f, ry + 2);
                g.pose().scale(0.7f, 0.7f);
                g.text(this.field_22793, n, 0, 0, 0xFF39FF6A, true);
                g.pose().popMatrix();
            }
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
