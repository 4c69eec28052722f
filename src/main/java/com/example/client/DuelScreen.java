/*
 * Runs the client side of a two-player duel for one of three games ("snake_duel", "block_battle",
 * "pong_duel"), using byte snapshots the server pushes through onState. Each snapshot replaces
 * state, and snapshotFx and the draw methods each re-parse it from the start with the same
 * per-game field layout, so a layout change must be made in both places. Input is mapped through
 * keyIndex into held slots and sent as InputPayload action codes via send, which discards input
 * during the countdown and after the end. The tick method repeats held moves in block_battle and
 * streams the paddle target in pong. onEnd switches to the result overlay, and closing before the
 * end sends a LeavePayload.
 */
package com.example.client;

import com.example.client.compat.CompatScreen;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.client.compat.KeyEvent;
import com.example.duel.BlockBattle;
import com.example.duel.DuelBuf;
import com.example.duel.DuelManager;
import com.example.duel.DuelRules;
import com.example.network.DuelNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1109;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class DuelScreen extends CompatScreen {
	/**
	 * The play field is FW x FH GUI pixels, and every game is scaled or centred into it; PANEL_H
	 * only enters the vertical centring sum in method_25426.
	 */
	private static final int FW = 220, FH = 150;
	private static final int PANEL_H = 24;

	private final int matchId;
	private final String game;
	/**
	 * This client's player, used directly as an index into names and per-side arrays, so it must
	 * be 0 or 1.
	 */
	private final int side;
	private final String[] names;
	private final class_2338 cabinetPos;
	/**
	 * Top-left corner of the play field, set in method_25426; drawing and mouse-to-paddle mapping
	 * are all relative to it.
	 */
	private int x0;
	private int y0;

	// snapshot state
	private byte[] state = new byte[0];
	/**
	 * Remaining countdown in ticks. Starting at 60 keeps send blocked until the first snapshot
	 * says the countdown is over.
	 */
	private int countdown = 60;
	/**
	 * Arrival time of the latest snapshot, used by drawPong to extrapolate the ball between
	 * snapshots.
	 */
	private long stateAtMs;
	private boolean ended;
	private DuelNetworking.EndPayload end;
	private long endMs;
	/**
	 * -1 means Esc is not armed; otherwise the time of the first Esc, which keeps a second press
	 * within 2500 ms able to close.
	 */
	private long escAtMs = -1;
	private final long openedMs = ArcadeFrame.now();
	// tick-entry fx detection buffers
	private int lastLen0 = -1, lastLen1 = -1, lastLines0 = -1, lastLines1 = -1;
	/**
	 * The -1 sentinels make the first snapshot only record values, so joining mid-match plays no
	 * growth, line or point cue.
	 */
	private int lastPoints = -1, lastRally = -1, lastCountdownSec = -1;
	// held keys for holdable pieces (bb DAS)
	private final boolean[] held = new boolean[16];
	/**
	 * Ticks since each key went down; only a fresh press resets it, which is what drives the
	 * hold-to-repeat timing.
	 */
	private final int[] heldTicks = new int[16];
	// pong paddle
	private float paddleTarget = 50;
	/**
	 * Starting at -1 makes the first eligible tick send the paddle, since the target is at least 0
	 * and so always differs by more than 0.2.
	 */
	private float sentPaddle = -1;
	/**
	 * While true, up/down keys stop moving the target; any key press in pong clears it and gives
	 * control back to the keys.
	 */
	private boolean mousePaddle;

	/**
	 * Positions are relative to x0/y0 and velocities are pixels per millisecond, since drawSparks
	 * multiplies them by the age in ms.
	 */
	@Environment(EnvType.CLIENT)
	private record Spark(float x, float y, float vx, float vy, long born, int color) {}
	private final List<Spark> sparks = new ArrayList<>();
	/**
	 * Shared by every instance and created lazily on the first pong frame.
	 */
	private static class_1799 pearl;

	public DuelScreen(DuelNetworking.StartPayload start) {
		super(class_2561.method_43471(DuelRules.titleKey(start.game())));
		this.matchId = start.match();
		this.game = start.game();
		this.side = start.side();
		this.names = new String[]{ start.name0(), start.name1() };
		this.cabinetPos = start.pos();
	}

	public int matchId() { return matchId; }

	/**
	 * Centres the field horizontally, then centres a block of FH + PANEL_H + 34 vertically, clamps
	 * it to at least 4 and shifts down 28. With field_22790 = 300: totalH = 208, 150 - 104 = 46,
	 * so y0 = 74.
	 */
	@Override
	protected void method_25426() {
		x0 = this.field_22789 / 2 - FW / 2;
		int totalH = FH + PANEL_H + 34;
		y0 = Math.max(4, this.field_22790 / 2 - totalH / 2) + 22 + 6;
	}

	// --- Network ---

	public void onState(DuelNetworking.StatePayload payload) {
		// The whole snapshot is replaced and never merged, so each draw reads only the latest
		// payload.
		this.state = payload.data();
		this.stateAtMs = ArcadeFrame.now();
		// Converts ticks to whole seconds, rounding up: 60 gives 3, 41 gives 3, 40 gives 2. A cue
		// plays whenever the shown second changes, and a different pitch plays when the countdown
		// first reaches 0.
		int sec = (payload.countdown() + 19) / 20;
		if (payload.countdown() > 0 && sec != lastCountdownSec) {
			play(class_3417.field_18311.comp_349(), 1f, 0.6f);
		} else if (payload.countdown() == 0 && this.countdown > 0) {
			play(class_3417.field_18311.comp_349(), 2f, 0.7f);
		}
		lastCountdownSec = sec;
		this.countdown = payload.countdown();
		// Runs after state is assigned because snapshotFx parses this.state, not the payload.
		snapshotFx();
	}

	/**
	 * Setting ended blocks send, hides the countdown overlay and makes the next Esc close at once.
	 * A winner equal to side is a win, any other non-negative winner is a loss, and a negative
	 * winner falls through to the last sound.
	 */
	public void onEnd(DuelNetworking.EndPayload payload) {
		this.ended = true;
		this.end = payload;
		this.endMs = ArcadeFrame.now();
		boolean won = payload.winner() == side;
		if (won) {
			// All four notes start in the same call, with no delay between them.
			float[] notes = {1f, 1.26f, 1.5f, 2f};
			for (int i = 0; i < notes.length; i++)
				play(class_3417.field_14622.comp_349(), notes[i], 0.7f);
			this.field_22787.method_1483().method_4873(class_1109.method_4757(class_3417.field_15195, 1f, 0.6f));
		} else if (payload.winner() >= 0) {
			play(class_3417.field_18310.comp_349(), 0.7f, 0.7f);
		} else {
			play(class_3417.field_14725.comp_349(), 1f, 0.6f);
		}
	}

	private void play(class_3414 sound, float pitch, float volume) {
		this.field_22787.method_1483().method_4873(class_1109.method_4757(sound, pitch, volume));
	}

	/**
	 * Presses during the countdown or after the end are dropped, not queued.
	 */
	private void send(int action, int value) {
		if (ended || countdown > 0) return;
		ClientPlayNetworking.send(new DuelNetworking.InputPayload(matchId, action, value));
	}

	/**
	 * Reads the latest snapshot with fixed field widths per game and plays sound cues
	 * when lengths, cleared lines, points or rallies went up since the previous one.
	 */
	private void snapshotFx() {
		DuelBuf b = new DuelBuf(state);
		switch (game) {
			case "snake_duel" -> {
				// Snake layout: width and height bytes, an int, a food count byte followed by one
				// short per food cell. These reads only skip ahead and must match drawSnake.
				b.rb(); b.rb(); b.ri();
				int food = b.rb(); for (int i = 0; i < food; i++) b.rs();
				int[] lens = new int[2];
				for (int s = 0; s < 2; s++) {
					// Per side: alive byte, one unused byte, a length short, then one short per
					// body cell.
					b.rb(); b.rb(); lens[s] = b.rs();
					for (int i = 0; i < lens[s]; i++) b.rs();
				}
				// The pitch is 1.8 if this client's snake grew, else 1.1. For example, with side
				// 1, lastLen1 = 5 and lens[1] = 6, it is 1.8.
				if (lastLen0 >= 0 && (lens[0] > lastLen0 || lens[1] > lastLen1))
					play(class_3417.field_14622.comp_349(), lens[side] > (side == 0 ? lastLen0 : lastLen1) ? 1.8f : 1.1f, 0.4f);
				lastLen0 = lens[0]; lastLen1 = lens[1];
			}
			case "block_battle" -> {
				// Block layout: ticks int, then per side seven bytes, lines short, sent short, two
				// bytes and 100 board bytes, matching drawBlocks.
				b.ri();
				int[] lines = new int[2];
				for (int s = 0; s < 2; s++) {
					for (int i = 0; i < 7; i++) b.rb();
					lines[s] = b.rs();
					b.rs(); b.rb(); b.rb();
					for (int i = 0; i < 100; i++) b.rb();
				}
				if (lastLines0 >= 0) {
					// Own cleared lines and the opponent's cleared lines play different cues, and
					// both can sound from one snapshot.
					if (lines[side] > (side == 0 ? lastLines0 : lastLines1)) play(class_3417.field_14725.comp_349(), 1.5f, 0.6f);
					if (lines[1 - side] > (side == 0 ? lastLines1 : lastLines0)) play(class_3417.field_14624.comp_349(), 0.8f, 0.5f);
				}
				lastLines0 = lines[0]; lastLines1 = lines[1];
			}
			case "pong_duel" -> {
				// Pong layout: ticks int, six shorts (ball position, ball velocity, two paddles),
				// two score bytes, a serve byte, then the rally byte.
				b.ri();
				for (int i = 0; i < 6; i++) b.rs();
				int points = b.rb() + b.rb(); b.rb();
				int rally = b.rb();
				// Points is the sum of both scores, so a point by either player plays the cue. The
				// rally pitch rises 0.05 per hit and is capped at +0.8: rally 10 gives 1.7, rally
				// 16 or more gives 2.0.
				if (lastPoints >= 0 && points > lastPoints) play(class_3417.field_14879, 1.4f, 0.5f);
				if (lastRally >= 0 && rally > lastRally) play(class_3417.field_15204.comp_349(), 1.2f + Math.min(0.8f, rally * 0.05f), 0.6f);
				lastPoints = points; lastRally = rally;
			}
		}
	}

	// --- Input ---

	/** Index into held[]: 0=left 1=right 2=down 3=up — raw GLFW keys, not rebinds. */
	private static int keyIndex(int key) {
		return switch (key) {
			case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 0;
			case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 1;
			case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 2;
			case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 3;
			default -> -1;
		};
	}

	/**
	 * Every key is consumed (returns true), so nothing reaches the parent handler.
	 */
	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		if (key == GLFW.GLFW_KEY_ESCAPE) {
			long now = ArcadeFrame.now();
			// && binds tighter than ||: after the end one Esc closes, otherwise the first Esc arms
			// and a second one within 2500 ms closes.
			if (ended || escAtMs >= 0 && now - escAtMs < 2500) {
				this.method_25419();
			} else {
				escAtMs = now;
				play(class_3417.field_14624.comp_349(), 0.7f, 0.6f);
			}
			return true;
		}
		// After the end only Space or Enter close, and every other key is swallowed.
		if (ended) {
			if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) this.method_25419();
			return true;
		}
		int idx = keyIndex(key);
		// Repeated press events for a key still held leave heldTicks running instead of restarting
		// the repeat delay.
		if (idx >= 0 && !held[idx]) { held[idx] = true; heldTicks[idx] = 0; }
		switch (game) {
			case "snake_duel" -> {
				switch (idx) {
					// Snake codes: up 0, down 1, left 2, right 3.
					case 3 -> send(0, 0); case 2 -> send(1, 0);
					case 0 -> send(2, 0); case 1 -> send(3, 0);
				}
			}
			case "block_battle" -> {
				// X, Z, Q and Space map to index -1, so they reach their branches only after the
				// four direction checks fail.
				if (idx == 0) send(2, 0);
				else if (idx == 1) send(3, 0);
				else if (idx == 2) send(6, 0);
				else if (idx == 3 || key == GLFW.GLFW_KEY_X) send(4, 0);
				else if (key == GLFW.GLFW_KEY_Z || key == GLFW.GLFW_KEY_Q) send(5, 0);
				else if (key == GLFW.GLFW_KEY_SPACE) send(7, 0);
			}
			// Pong keys only take control back from the mouse; the actual movement happens per
			// tick in method_25393.
			case "pong_duel" -> mousePaddle = false;
		}
		return true;
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		// heldTicks is left alone here and is reset on the next fresh press.
		int idx = keyIndex(event.key());
		if (idx >= 0) held[idx] = false;
		return true;
	}

	@Override
	public void method_16014(double mouseX, double mouseY) {
		if ("pong_duel".equals(game)) {
			float scale = pongScale();
			float fy = (float) ((mouseY - pongTop()) / scale);
			if (fy >= -10 && fy <= PONG_H + 10 && mouseX >= x0 && mouseX <= x0 + FW) {
				mousePaddle = true;
				paddleTarget = Math.max(0, Math.min(PONG_H, fy));
			}
		}
		super.method_16014(mouseX, mouseY);
	}

	@Override
	public void method_25393() {
		super.method_25393();
		// Held time is not counted during the countdown or after the end, so holding a key through
		// the countdown starts from the press-time count.
		if (ended || countdown > 0) return;
		// hold-to-repeat for bb
		for (int i = 0; i < 4; i++) if (held[i]) heldTicks[i]++;
		if ("block_battle".equals(game)) {
			for (int i = 0; i < 2; i++) {
				// The first move comes from keyPressed. After that, left/right repeat once
				// heldTicks passes 5 and then on every even count: ticks 6, 8, 10 and so on.
				if (held[i] && heldTicks[i] > 5 && heldTicks[i] % 2 == 0) send(i == 0 ? 2 : 3, 0);
			}
			// Down repeats on every tick from the third held tick.
			if (held[2] && heldTicks[2] > 2) send(6, 0);
		}
		if ("pong_duel".equals(game)) {
			if (!mousePaddle) {
				// Keys move the target 4.5 field units per tick, clamped to 0..PONG_H.
				if (held[3]) paddleTarget = Math.max(0, paddleTarget - 4.5f);
				if (held[2]) paddleTarget = Math.min(PONG_H, paddleTarget + 4.5f);
			}
			// The position is sent only after it moves more than 0.2 units, in tenths. For
			// example, 37.25 is sent as 373.
			if (Math.abs(paddleTarget - sentPaddle) > 0.2f) {
				sentPaddle = paddleTarget;
				send(8, Math.round(paddleTarget * 10));
			}
		}
	}

	/**
	 * Closing before the end tells the server the player left. Setting ended keeps this from being
	 * sent again by the same instance.
	 */
	@Override
	public void method_25432() {
		if (!ended) {
			ClientPlayNetworking.send(new DuelNetworking.LeavePayload(matchId));
			ended = true;
		}
		super.method_25432();
	}

	// --- Rendering ---

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// One timestamp for the whole frame keeps all animations in step.
		long now = ArcadeFrame.now();
		int x1 = x0 + FW, y1 = y0 + FH;
		ArcadeFrame.drawCabinet(g, this.field_22793, x0, y0, x1, y1,
				class_2561.method_43471("minigamesarcade.duel.marquee").getString(), 24);

		// Scissoring clips the game and the sparks to the field.
		g.enableScissor(x0, y0, x1, y1);
		// Nothing is drawn in the field until the first snapshot arrives.
		if (state.length > 0) {
			switch (game) {
				case "snake_duel" -> drawSnake(g, now);
				case "block_battle" -> drawBlocks(g, now);
				case "pong_duel" -> drawPong(g, now);
			}
		}
		drawSparks(g, now);
		g.disableScissor();
		g.nextStratum();

		if (countdown > 0 && !ended) {
			int sec = (countdown + 19) / 20;
			// Within each shown second the number shrinks from about 2.95 to 2.0: countdown 59
			// gives p = 0.05, and countdown 40 gives p = 1.
			float p = 1f - (countdown % 20) / 20f;
			g.fill(x0, y0, x1, y1, 0x70000000);
			ArcadeFrame.scaledText(g, this.field_22793, String.valueOf(sec), x0 + FW / 2f, y0 + FH / 2f - 14, 3f - p, 0xFFFFD54F, true);
			String you = class_2561.method_43469("minigamesarcade.duel.you_are", class_2561.method_43471(sideKey())).getString();
			g.centeredText(this.field_22793, you, x0 + FW / 2, y0 + FH / 2 + 18, sideColor(side));
			g.centeredText(this.field_22793, class_2561.method_43471(controlsKey()).getString(), x0 + FW / 2, y0 + FH / 2 + 30, 0xFF8A93A8);
		}
		// The end overlay is drawn over the game, and the CRT pass then covers both.
		if (ended) drawEnd(g, now);
		ArcadeFrame.drawCrt(g, x0, y0, x1 , y1);

		// names and hint strip
		drawPanel(g, y1 + 6, now);
		super.extractRenderState(g, mouseX, mouseY, partialTick);
	}

	private String sideKey() {
		// Snake names sides by colour, the other games by left and right.
		return "snake_duel".equals(game)
				? (side == 0 ? "minigamesarcade.duel.side.green" : "minigamesarcade.duel.side.pink")
				: (side == 0 ? "minigamesarcade.duel.side.left" : "minigamesarcade.duel.side.right");
	}

	private String controlsKey() {
		return "minigamesarcade.duel.controls." + game;
	}

	/**
	 * Side 0 gets one colour, and any other value gets the second.
	 */
	private int sideColor(int s) { return s == 0 ? 0xFF39FF6A : 0xFFFF3EC8; }

	private void drawPanel(GuiGraphicsExtractor g, int pTop, long now) {
		int x1 = x0 + FW;
		// An arrow marks this client's own name.
		String n0 = (side == 0 ? "> " : "") + names[0];
		String n1 = names[1] + (side == 1 ? " <" : "");
		g.text(this.field_22793, n0, x0 + 2, pTop + 3, sideColor(0), true);
		g.text(this.field_22793, n1, x1 - 2 - this.field_22793.method_1727(n1), pTop + 3, sideColor(1), true);
		String mid = "VS";
		ArcadeFrame.glowTextCentered(g, this.field_22793, mid, x0 + FW / 2, pTop + 3, ArcadeFrame.rainbow(now, 0f), 64);
		String hint;
		// Hint priority: the close hint after the end, then the Esc warning while armed, else the
		// stake line.
		if (ended) hint = class_2561.method_43471("minigamesarcade.duel.close_hint").getString();
		else if (escAtMs >= 0 && now - escAtMs < 2500) hint = class_2561.method_43471("minigamesarcade.duel.esc_again").getString();
		else hint = class_2561.method_43469("minigamesarcade.duel.stake_line", 1).getString();
		// hint drawn centered at 0.75 scale
		var hp = g.pose(); hp.pushMatrix();
		// Shifting by half the width times 0.75 (0.375) centres the scaled text. An 80 px hint is
		// shifted 30 px left.
		hp.translate(x0 + FW / 2f - this.field_22793.method_1727(hint) * 0.375f, pTop + 13f); hp.scale(0.75f, 0.75f);
		g.text(this.field_22793, hint, 0, 0, escAtMs >= 0 && now - escAtMs < 2500 ? 0xFFFFB74D : 0xFF8A93A8, true);
		hp.popMatrix();
	}

	// --- End overlay & confetti ---

	private void drawEnd(GuiGraphicsExtractor g, long now) {
		int cx = x0 + FW / 2;
		// Fades in over 250 ms: 125 ms after the end gives alpha 104 of 208.
		float in = Math.min(1f, (now - endMs) / 250f);
		g.fill(x0 + 10, y0 + 30, x0 + FW - 10, y0 + FH - 30, ArcadeFrame.withAlpha(0, (int) (208 * in)));
		int w = end.winner();
		boolean won = w == side;
		String title;
		int col;
		// CANCELLED is checked first, so it overrides the generic negative-winner draw case.
		if (w == DuelManager.CANCELLED) { title = class_2561.method_43471("minigamesarcade.duel.result.cancelled").getString(); col = 0xFF8A93A8; }
		else if (w < 0) { title = class_2561.method_43471("minigamesarcade.duel.result.draw").getString(); col = 0xFFFFB74D; }
		else if (won) { title = class_2561.method_43471("minigamesarcade.duel.result.win").getString(); col = ArcadeFrame.rainbow(now, 0f); }
		else { title = class_2561.method_43471("minigamesarcade.duel.result.lose").getString(); col = 0xFFFF5252; }
		g.outline(x0 + 10, y0 + 30, FW - 20, FH - 60, ArcadeFrame.withAlpha(col, 0xC0));
		// The title pulses between scale 1.75 and 1.85.
		ArcadeFrame.scaledText(g, this.field_22793, title, cx, y0 + 38, 1.8f + 0.05f * (float) Math.sin(now / 150.0), col, true);
		String score = end.score0() + " - " + end.score1();
		g.centeredText(this.field_22793, class_2561.method_43469("minigamesarcade.duel.final." + game, score).getString(), cx, y0 + 62, 0xFFE6ECFF);
		// Only reason codes 1 to 4 show a line, and any other code shows nothing.
		String reason = switch (end.reason()) {
			case 1 -> "minigamesarcade.duel.reason.forfeit"; case 2 -> "minigamesarcade.duel.reason.disconnect";
			case 3 -> "minigamesarcade.duel.reason.left"; case 4 -> "minigamesarcade.duel.reason.time";
			default -> "";
		};
		if (!reason.isEmpty()) g.centeredText(this.field_22793, class_2561.method_43471(reason).getString(), cx, y0 + 74, 0xFF8A93A8);
		// For tokens, a negative winner is labelled a refund. Without tokens the payout is shown
		// as tickets.
		if (end.payout() > 0) {
			String pay = class_2561.method_43469(end.tokens()
					? (w < 0 ? "minigamesarcade.duel.refund" : "minigamesarcade.duel.paid_tokens")
					: "minigamesarcade.duel.paid_tickets", end.payout()).getString();
			ArcadeFrame.scaledText(g, this.field_22793, pay, cx, y0 + 88, 1.1f, won ? 0xFFFFD54F : 0xFF39FF6A, true);
			// Confetti spawns on every frame inside one 120 ms window out of each 360 ms, so its
			// density follows the frame rate.
			if (won && now / 120 % 3 == 0) confetti();
		}
	}

	/**
	 * Adds two sparks per call across the field width, just above the top, falling 0.03 to 0.06
	 * px/ms: 48 to 96 px over their 1600 ms life.
	 */
	private void confetti() {
		long now = ArcadeFrame.now();
		int[] cols = {0xFFFFD54F, 0xFFFF3EC8, 0xFF3EF0FF, 0xFF39FF6A};
		for (int i = 0; i < 2; i++)
			sparks.add(new Spark((float) (Math.random() * FW), -2, (float) (Math.random() - 0.5) * 0.03f, 0.03f + (float) Math.random() * 0.03f, now, cols[(int) (Math.random() * cols.length)]));
	}

	private void drawSparks(GuiGraphicsExtractor g, long now) {
		// Sparks older than 1600 ms are dropped before drawing.
		sparks.removeIf(s -> now - s.born() > 1600);
		for (Spark s : sparks) {
			long age = now - s.born();
			int x = x0 + Math.round(s.x() + s.vx() * age);
			int y = y0 + Math.round(s.y() + s.vy() * age);
			g.fill(x, y, x + 2, y + 2, s.color());
		}
		// Sparks are appended in order, so trimming the front keeps the newest 300.
		if (sparks.size() > 300) sparks.subList(0, sparks.size() - 300).clear();
	}

	// --- Snake ---

	private void drawSnake(GuiGraphicsExtractor g, long now) {
		// Reads the same layout that snapshotFx skips, but uses every value.
		DuelBuf b = new DuelBuf(state);
		int w = b.rb(), h = b.rb(); b.ri();
		// This guard also prevents division by zero in the cell size and the cell decoding.
		if (w <= 0 || h <= 0) return;
		// Whole-pixel cells that fit both axes: a 40x30 grid gives min(5, 5) = 5.
		int cell = Math.min(FW / w, FH / h);
		int ox = x0 + (FW - cell * w) / 2, oy = y0 + (FH - cell * h) / 2;
		g.fill(ox, oy, ox + cell * w, oy + cell * h, 0xFF050C08);
		// Grid lines every 5 cells, including the far edge.
		for (int x = 0; x <= w; x += 5) g.fill(ox + x * cell, oy, ox + x * cell + 1, oy + cell * h, 0x1239FF6A);
		for (int y = 0; y <= h; y += 5) g.fill(ox, oy + y * cell, ox + cell * w, oy + y * cell + 1, 0x1239FF6A);
		g.outline(ox - 1, oy - 1, cell * w + 2, cell * h + 2, 0xFF39FF6A);
		int food = b.rb();
		float pulse = 0.5f + 0.5f * (float) Math.sin(now / 120.0);
		for (int i = 0; i < food; i++) {
			// Cells are row-major: with w = 40, c = 85 is column 5, row 2.
			int c = b.rs(), fx = ox + c % w * cell, fy = oy + c / w * cell;
			g.fill(fx + 1, fy + 1, fx + cell - 1, fy + cell - 1, ArcadeFrame.lerpColor(0xFFFF5252, 0xFFFFD54F, pulse));
			g.fill(fx + cell / 2, fy, fx + cell / 2 + 1, fy + 2, 0xFF2EE87A); // stem
		}
		for (int s = 0; s < 2; s++) {
			boolean alive = b.rb() == 1; b.rb();
			int len = b.rs();
			int base = sideColor(s);
			for (int i = 0; i < len; i++) {
				int c = b.rs(), sx = ox + c % w * cell, sy = oy + c / w * cell;
				// Shade falls from 1 at the head to 0.5 at the tail: with len 5, i = 2 gives 0.75.
				float f = len <= 1 ? 1 : 1f - 0.5f * i / (len - 1);
				int col = alive ? ArcadeFrame.lerpColor(0xFF000000, base, f) : ArcadeFrame.lerpColor(0xFF000000, 0xFF6A6A7A, f);
				g.fill(sx, sy, sx + cell, sy + cell, col);
				if (i == 0) {
					g.fill(sx + 1, sy + 1, sx + cell - 1, sy + cell - 1, ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.35f));
					g.fill(sx + 1, sy + 1, sx + 3, sy + 3, 0xFF000000);
					g.fill(sx + cell - 3, sy + 1, sx + cell - 1, sy + 3, 0xFF000000);
					// Blinks an outline around this client's own head every 200 ms during the
					// countdown.
					if (s == side && countdown > 0 && now / 200 % 2 == 0) g.outline(sx - 2, sy - 2, cell + 4, cell + 4, 0xFFFFFFFF);
				}
			}
			String label = names[s] + "  " + len;
			if (s == 0) g.text(this.field_22793, label, ox + 2, oy + 2, ArcadeFrame.withAlpha(base, 0xB0), true);
			else g.text(this.field_22793, label, ox + cell * w - 2 - this.field_22793.method_1727(label), oy + 2, ArcadeFrame.withAlpha(base, 0xB0), true);
		}
	}

	// --- Block Battle ---

	private static final int[] PIECE_COLORS = {
			0xFF000000, 0xFF3EF0FF, 0xFFFFD54F, 0xFFB388FF, 0xFF39FF6A,
			0xFFFF5252, 0xFF4D7CFF, 0xFFFFA040, 0xFF6A6A7A
	};

	/**
	 * Two 10x20 boards of 6 px cells, placed 12 px in from each field edge, with an info column
	 * between them.
	 */
	private void drawBlocks(GuiGraphicsExtractor g, long now) {
		DuelBuf b = new DuelBuf(state);
		int ticks = b.ri();
		final int cell = 6;
		final int bw = 10 * cell, bh = 20 * cell;
		int top = y0 + (FH - bh) / 2;
		// Piece rows are counted from two rows above the visible board, and cells that end up at
		// negative y are skipped.
		int hidden = 2;
		for (int s = 0; s < 2; s++) {
			int left = s == 0 ? x0 + 12 : x0 + FW - 12 - bw;
			boolean dead = b.rb() == 1;
			// Positions are stored plus 4, so a stored 0 means -4.
			int piece = b.rb(), rot = b.rb(), px = b.rb() - 4, py = b.rb() - 4, next = b.rb(), pending = b.rb();
			int lines = b.rs(), sent = b.rs(); b.rb(); int ghost = b.rb() - 4;
			int accent = sideColor(s);
			g.fill(left, top, left + bw, top + bh, 0xFF06060C);
			g.outline(left - 1, top - 1, bw + 2, bh + 2, s == side ? accent : ArcadeFrame.withAlpha(accent, 0x80));
			// 20 rows times 5 bytes is the 100 board bytes; the high nibble is the left cell of
			// each pair.
			for (int y = 0; y < 20; y++)
				for (int x = 0; x < 10; x += 2) {
					// two cells per byte
					int v = b.rb();
					cell(g, left + x * cell, top + y * cell, cell, v >> 4 & 15, dead);
					cell(g, left + (x + 1) * cell, top + y * cell, cell, v & 15, dead);
				}
			if (!dead) {
				// pieceCells gives four x,y pairs as eight ints.
				int[] cells = BlockBattle.pieceCells(piece, rot);
				for (int i = 0; i < 4; i++) {
					// The ghost is drawn first so the live piece covers it where the two overlap.
					int cx = px + cells[i * 2], gy = ghost + cells[i * 2 + 1] - hidden;
					if (gy >= 0) g.outline(left + cx * cell, top + gy * cell, cell, cell, ArcadeFrame.withAlpha(PIECE_COLORS[piece + 1], 0x70));
				}
				for (int i = 0; i < 4; i++) {
					int cx = px + cells[i * 2], cy = py + cells[i * 2 + 1] - hidden;
					// The piece index plus 1 picks its colour, because colour index 0 is empty and
					// cell() skips it.
					if (cy >= 0) cell(g, left + cx * cell, top + cy * cell, cell, piece + 1, false);
				}
			}
			// pending garbage meter on the outer edge
			int mx = s == 0 ? left + bw + 3 : left - 6;
			g.fill(mx, top, mx + 3, top + bh, 0xFF14141E);
			// One cell of height per pending line, capped at the board: 25 pending gives 120 px,
			// not 150.
			int mh = Math.min(bh, pending * cell);
			if (mh > 0) g.fill(mx, top + bh - mh, mx + 3, top + bh, (now / 150 % 2 == 0) ? 0xFFFF5252 : 0xFFFF9E9E);
			// info column between
			int sx = x0 + FW / 2, sy = top + 4 + s * 62;
			g.centeredText(this.field_22793, names[s], sx, sy, accent);
			var ip = g.pose(); ip.pushMatrix();
			ip.translate(sx, sy + 11); ip.scale(0.75f, 0.75f);
			g.centeredText(this.field_22793, class_2561.method_43469("minigamesarcade.duel.lines", lines).getString(), 0, 0, 0xFFE6ECFF);
			g.centeredText(this.field_22793, class_2561.method_43469("minigamesarcade.duel.lines_sent", sent).getString(), 0, 11, 0xFFFFB74D);
			ip.popMatrix();
			int[] nc = BlockBattle.pieceCells(next, 0);
			for (int i = 0; i < 4; i++) cell(g, sx - 8 + nc[i * 2] * 4, sy + 32 + nc[i * 2 + 1] * 4, 4, next + 1, false);
			if (dead) ArcadeFrame.scaledText(g, this.field_22793, "K.O.", left + bw / 2f, top + bh / 2f - 6, 1.5f, 0xFFFF5252, true);
		}
		// For example, 12 gravity ticks is shown as speed 5.
		int speed = 17 - DuelRules.bbGravityTicks(ticks);
		var sp = g.pose(); sp.pushMatrix();
		sp.translate(x0 + FW / 2f, top + bh - 8); sp.scale(0.7f, 0.7f);
		g.centeredText(this.field_22793, class_2561.method_43469("minigamesarcade.duel.speed", speed).getString(), 0, 0, 0xFF8A93A8);
		sp.popMatrix();
	}

	/**
	 * A value of 0 is empty; values above 8 clamp to the last colour, and a dimmed cell is blended
	 * 60% toward dark. It draws a shadow square, the body and a top highlight.
	 */
	private void cell(GuiGraphicsExtractor g, int x, int y, int size, int v, boolean dim) {
		if (v == 0) return;
		int col = PIECE_COLORS[Math.min(PIECE_COLORS.length - 1, v)];
		if (dim) col = ArcadeFrame.lerpColor(col, 0xFF202028, 0.6f);
		g.fill(x, y, x + size, y + size, ArcadeFrame.lerpColor(col, 0xFF000000, 0.35f));
		g.fill(x, y, x + size - 1, y + size - 1, col);
		g.fill(x, y, x + size - 1, y + 1, ArcadeFrame.lerpColor(col, 0xFFFFFFFF, 0.4f));
	}

	// --- Pong ---

	// field is 160x100, scaled to fit the cabinet
	private static final int PONG_H = 100;

	/**
	 * Uniform scale fitting the 160x100 field: 1.375 for a 220x150 field, limited by width.
	 */
	private float pongScale() { return Math.min(FW / 160f, FH / (float) PONG_H); }
	private float pongTop() { return y0 + (FH - PONG_H * pongScale()) / 2f; }

	private void drawPong(GuiGraphicsExtractor g, long now) {
		DuelBuf b = new DuelBuf(state);
		b.ri();
		// Ball position and paddles arrive in tenths, ball velocity in hundredths of a unit per
		// tick.
		float bx = b.rs() / 10f, by = b.rs() / 10f, vx = b.rs() / 100f, vy = b.rs() / 100f;
		float p0 = b.rs() / 10f, p1 = b.rs() / 10f; int s0 = b.rb(), s1 = b.rb(), serve = b.rb();

		float scale = pongScale();
		float left = x0 + (FW - 160 * scale) / 2f, top = pongTop();
		// 20Hz-snapshot interpolation: peg ball between ticks so it doesn't judder.
		float dt = Math.min(1f, (now - stateAtMs) / 50f);
		// The ball is moved ahead only during live play: 25 ms after a snapshot, dt = 0.5 adds
		// half a tick of velocity.
		if (serve == 0 && countdown == 0 && !ended) { bx += vx * dt; by += vy * dt; }

		g.fill((int) left, (int) top, (int) (left + 160 * scale), (int) (top + PONG_H * scale), 0xFF07040F);
		for (int y = 0; y < PONG_H; y += 8) {
			int cx = (int) (left + 80 * scale);
			g.fill(cx, (int) (top + y * scale), cx + 1, (int) (top + (y + 4) * scale), 0x40B388FF);
		}
		ArcadeFrame.scaledText(g, this.field_22793, String.valueOf(s0), left + 160 * scale * 0.3f, top + 6, 2f, ArcadeFrame.withAlpha(sideColor(0), 0x90), false);
		ArcadeFrame.scaledText(g, this.field_22793, String.valueOf(s1), left + 160 * scale * 0.7f, top + 6, 2f, ArcadeFrame.withAlpha(sideColor(1), 0x90), false);

		float ph = 22 * scale;
		float[] paddles = {p0, p1};
		for (int s = 0; s < 2; s++) {
			float px = s == 0 ? 6 : 154;
			// Paddles are 22 units tall and centred on their position.
			int x = (int) (left + px * scale) - 2, y = (int) (top + paddles[s] * scale - ph / 2);
			int col = sideColor(s);
			g.fill(x - 1, y - 1, x + 4, y + (int) ph + 1, ArcadeFrame.withAlpha(col, 0x40));
			g.fill(x, y, x + 3, y + (int) ph, col);
		}
		// ball is an ender pearl icon with a fading trail
		if (pearl == null) pearl = new class_1799(class_1802.field_8634);
		float ballX = left + bx * scale, ballY = top + by * scale;
		for (int i = 1; i <= 4; i++) {
			// Four trail dots step back along the velocity, fading by 0x0F alpha per step.
			float tx = ballX - vx * scale * i * 0.8f, ty = ballY - vy * scale * i * 0.8f;
			g.fill((int) tx - 1, (int) ty - 1, (int) tx + 1, (int) ty + 1, ArcadeFrame.withAlpha(0xB388FF, 0x70 - i * 0x0F));
		}
		ArcadeFrame.itemIcon(g, pearl, ballX - 5, ballY - 5, 10);
		// The serve hint shows only after the countdown, while serve is non-zero.
		if (serve > 0 && countdown == 0) g.centeredText(this.field_22793, class_2561.method_43471("minigamesarcade.pong.serve").getString(), (int) (left + 160 * scale / 2), (int) (top + PONG_H * scale * 0.7f), 0xFF8A93A8);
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
