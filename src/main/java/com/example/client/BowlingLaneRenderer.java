/*
 * Draws a bowling lane block entity on the client: extractRenderState copies the block entity's
 * game data into a reusable State each frame, and submit then draws only from that snapshot. Lane
 * geometry (spare balls, pins, the rolling ball, the sweep bar, the aim trace) and the board's
 * flat panels go through one custom geometry callback as colored quads built from boxes, while
 * board text is submitted separately just in front of the panel. Two clocks drive animation: ticks
 * elapsed since the current phase or event, and wall-clock milliseconds for pulsing colors and pin
 * wobble.
 */
package com.example.client;

import com.example.arcade.BowlingScore;
import com.example.arcade.BowlingSim;
import com.example.arcade.ScoreEntry;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.client.compat.BlockEntityRenderState;
import com.example.client.compat.BlockEntityRenderer;
import com.example.client.compat.CameraRenderState;
import com.example.client.compat.LightCoordsUtil;
import com.example.client.compat.ModelFeatureRenderer;
import com.example.client.compat.RenderTypes;
import com.example.client.compat.SubmitNodeCollector;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5481;
import net.minecraft.class_5614;
import net.minecraft.class_7833;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the bowling lane: the pins, the rolling ball, the aim trace while waiting, and the score board
 * with its grid, marks, totals, callouts and the idle attract/top-score pages.
 */
@Environment(EnvType.CLIENT)
public class BowlingLaneRenderer implements BlockEntityRenderer<BowlingLaneBlockEntity, BowlingLaneRenderer.State> {

	/**
	 * Every vertex samples UV (0, 0), so this texture only supplies a single texel under the
	 * vertex colors.
	 */
	private static final class_2960 TEX = class_2960.method_60655("minigamesarcade", "textures/misc/air_hockey_fx.png");

	// ---- Local pose: scaled model coords ----
	private static final float SURF = 0.125F;
	/**
	 * Heights for lying pins: GUTTER_Y is used when |c| > 0.395 and PIT_Y when a > 6.02, both
	 * measured in the same local units as SURF.
	 */
	private static final float GUTTER_Y = 0.03125F;
	private static final float PIT_Y = 0.0625F;
	private static final float PIN_H = 0.25F;
	private static final float BALL_R = 0.075F;
	/**
	 * Board rectangle in local space: X from BX0 to BX1, Y from BY0 to BY1, in the plane Z = BZ
	 * behind the lane start.
	 */
	private static final float BX0 = -0.85F, BX1 = 0.85F, BY0 = 2.20F, BY1 = 2.86F, BZ = -1.80F;

	// ---- Palette ----
	private static final int PURPLE = 0xFF9B5CFF;
	/**
	 * Pin body color; the band between heights 0.15 and 0.172 uses PIN_RED.
	 */
	private static final int PIN_WHITE = 0xFFF2F0EA;
	private static final int PIN_RED = 0xFFD8262A;
	/**
	 * BALL colors the rolling ball; BALL2 is one of the two spare balls drawn beside the lane.
	 */
	private static final int BALL = 0xFF6A2CE0;
	private static final int BALL2 = 0xFF22C48A;

	private final class_327 font;

	/**
	 * Per-frame snapshot filled by extractRenderState; t, sinceCallout and sinceFinish are elapsed
	 * ticks including the partial tick, and timeMs is wall-clock time.
	 */
	@Environment(EnvType.CLIENT)
	public static class State extends BlockEntityRenderState {
		float yRot;
		class_2350 facing = class_2350.field_11043;
		boolean active;
		String player = "";
		int[] rolls = new int[0];
		int standing;
		/**
		 * Bitmask of pins that were racked for the recorded roll; bit p stands for pin p, the same
		 * bit order as standing.
		 */
		int rollRack;
		int phase;
		double t;
		int rollTicks;
		/**
		 * Null unless a roll has been recorded and the phase is 1, 2 or 3; frameCount is 0
		 * whenever this is null.
		 */
		float @Nullable [] frames;
		int frameCount;
		int callout;
		int calloutValue;
		double sinceCallout;
		int lastScore;
		int lastTickets;
		double sinceFinish;
		long timeMs;
		/**
		 * Aim input for the trace preview; set only in phase 0.
		 */
		BowlingSim.@Nullable Throw aim;
		/**
		 * Reused across frames: cleared and refilled on every extract rather than replaced.
		 */
		final List<ScoreEntry> top = new ArrayList<>();
	}

	public BowlingLaneRenderer(class_5614.class_5615 context) {
		this.font = context.method_32143();
	}

	@Override
	public State createRenderState() {
		return new State();
	}

	@Override
	public void extractRenderState(BowlingLaneBlockEntity be, State s, float partialTick, class_243 cameraPos,
			ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
		BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
		s.facing = ClientBowling.facing(be.method_11010());
		s.yRot = NeonSignRenderer.yRot(s.facing);
		// Falls back to 0 when the block entity has no level, which makes every elapsed value
		// below the negated stored tick.
		double now = be.method_10997() == null ? 0.0 : be.method_10997().method_8510() + partialTick;
		s.active = be.active();
		s.player = be.player();
		s.rolls = be.score().rolls();
		s.standing = be.standing();
		s.rollRack = be.rollRack();
		s.phase = be.phase();
		s.t = now - be.phaseTick();
		s.rollTicks = be.rollTicks();
		// Recorded frames are only copied while a roll is shown, so lane() falls back to the
		// static rack in every other phase.
		if (be.hasRolled() && (s.phase == 1 || s.phase == 2 || s.phase == 3)) {
			s.frames = be.frames();
			s.frameCount = be.frameCount();
		} else {
			s.frames = null;
			s.frameCount = 0;
		}
		s.callout = be.callout();
		s.calloutValue = be.calloutValue();
		s.sinceCallout = now - be.calloutTick();
		s.lastScore = be.lastScore();
		s.lastTickets = be.lastTickets();
		s.sinceFinish = now - be.finishTick();
		s.timeMs = System.currentTimeMillis();
		// The trace is simulated each render from this value, so it is computed only while waiting
		// for a throw.
		s.aim = s.phase == 0 ? ClientBowling.aim(be.method_11016(), s.facing) : null;
		s.top.clear();
		// Copies the entries so the render thread does not read the block entity's list later.
		s.top.addAll(be.top());
	}

	@Override
	public boolean shouldRenderOffScreen() {
		// Geometry reaches far outside the block (the board near Z -1.8, pins out to about Z
		// -5.5), so it must not be culled with the block.
		return true;
	}

	public int method_33893() {
		return 48;
	}

	// ================= top-level submit =================

	@Override
	public void submit(State s, class_4587 poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
		poseStack.method_22903();
		// Moves the origin to the block center and turns by the facing so all later coordinates
		// are lane-relative.
		poseStack.method_46416(0.5F, 0.0F, 0.5F);
		poseStack.method_22907(class_7833.field_40716.rotationDegrees(-s.yRot));
		// Raises the lane's light to at least the packed value built from (9, 0), so the lane is
		// never darker than that.
		int light = LightCoordsUtil.max(s.lightCoords, LightCoordsUtil.pack(9, 0));

		// Lane and board panels share one geometry batch; text needs the font path, so boardText
		// runs after it on the same pose stack.
		collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
			lane(s, pose, vc, light);
			boardGeometry(s, pose, vc);
		});
		boardText(s, poseStack, collector);

		poseStack.method_22909();
	}

	/** Each recorded frame holds 53 floats: ball a, c and roll, then five values per pin. */
	private static float frame(State s, int idx, int field) {
		// Index is clamped to [0, frameCount - 1], so reading past the end holds the last frame.
		// Fields: 0 ball a, 1 ball c, 2 ball roll; pin p starts at 3 + 5p with a, c, state, lie
		// angle, wobble.
		int i = Math.max(0, Math.min(s.frameCount - 1, idx));
		return s.frames[i * 53 + field];
	}

	// ================= lane geometry =================

	private void lane(State s, class_4587.class_4665 pose, class_4588 vc, int light) {
		Matrix4f m = new Matrix4f();
		Vector3f v = new Vector3f();
		// Two fixed spare balls beside the lane, drawn in every phase.
		ball(pose, vc, m, v, 0.88F, 0.7625F, 0.18F, 0.4F, BALL2, light);
		ball(pose, vc, m, v, 1.1F, 0.7625F, -0.120000005F, 1.3F, 0xFFE83E8C, light);

		boolean animated = s.frames != null && s.frameCount > 0;
		// Phase 1: s.t counts ticks since the roll started and indexes recorded frames, e.g. t =
		// 3.4 gives i0 = 3 and k = 0.4, blending frames 3 and 4.
		if (s.phase == 1 && animated) {
			// ball rolling: interpolate between the recorded frames
			double ft = Math.max(0.0, s.t);
			int i0 = (int) Math.floor(ft);
			float k = (float) (ft - i0);
			for (int p = 0; p < 10; p++) {
				// A pin's state is taken from the next frame, not interpolated; state 3 hides the
				// pin.
				int st = (int) frame(s, i0 + 1, 3 + p * 5 + 2);
				if (st != 3) {
					int o = 3 + p * 5;
					float a = lerp(frame(s, i0, o), frame(s, i0 + 1, o), k);
					float c = lerp(frame(s, i0, o + 1), frame(s, i0 + 1, o + 1), k);
					pin(pose, vc, m, v, st, a, c, frame(s, i0 + 1, o + 3), frame(s, i0 + 1, o + 4), p, s.timeMs, 0.0F, light);
				}
			}
			float roll = frame(s, i0 + 1, 2);
			// A negative roll value in the recorded frame marks the ball as gone, so it is not
			// drawn.
			if (roll >= 0.0F) {
				float a = lerp(frame(s, i0, 0), frame(s, i0 + 1, 0), k);
				float c = lerp(frame(s, i0, 1), frame(s, i0 + 1, 1), k);
				// Outside |c| 0.375 the ball drops to gutter height.
				float y = Math.abs(c) > 0.375 ? 0.10625F : 0.2F;
				ball(pose, vc, m, v, c, y, 0.5F - a, lerp(frame(s, i0, 2), roll, k), BALL, light);
			}
		} else if ((s.phase == 2 || s.phase == 3) && animated) {
			// settled result, or (phase 3) the sweep bar clearing the deck
			int last = s.frameCount - 1;
			boolean sweep = s.phase == 3;
			// Phase 3 maps 18 ticks to u in [0, 1]; e.g. t = 9 gives u = 0.5, barA ≈ 5.02 + 1.13 ×
			// 0.556 ≈ 5.65 and barY = 0.225. The bar lowers until u 0.25, pushes until 0.70, then
			// rises.
			float u = sweep ? (float) Math.min(1.0, s.t / 18.0) : 0.0F;
			float barA = u < 0.25F ? 5.02F
					: (float) (5.02 + 1.1300000000000008 * Math.min(1.0, (u - 0.25) / 0.45));
			float barY = u < 0.25F ? 0.725F - 0.5F * (u / 0.25F)
					: u < 0.70F ? 0.225F : 0.225F + 0.6F * ((u - 0.70F) / 0.30F);
			// Phase 2 decides which pins stand from the standing mask; phase 3 uses each pin's
			// final recorded state instead.
			int standingBefore = sweep ? -1 : s.standing;

			for (int p = 0; p < 10; p++) {
				if ((s.rollRack & (1 << p)) != 0) {
					int o = 3 + p * 5;
					float a = frame(s, last, o);
					float c = frame(s, last, o + 1);
					int st = (int) frame(s, last, o + 2);
					boolean up = sweep ? (st == 0) : ((standingBefore & (1 << p)) != 0);
					if (up) {
						// A pin counted as standing but recorded as moved is snapped back to its
						// rack spot.
						if (st != 0) {
							a = (float) BowlingSim.RACK_A[p];
							c = (float) BowlingSim.RACK_C[p];
						}
						// During the sweep, standing pins are drawn lifted in the loop further
						// down, not here.
						if (!sweep) {
							pin(pose, vc, m, v, 0, a, c, 0.0F, frame(s, last, o + 4), p, s.timeMs, 0.0F, light);
						}
					} else {
						// A down pin whose recorded state is 0 is still drawn lying.
						if (st == 0) st = 1;
						if (sweep) {
							// Fallen pins behind the bar are pushed ahead of it by 0.08; once past
							// a = 6.02 they are no longer drawn.
							if (u >= 0.25F && a < barA + 0.08F) a = barA + 0.08F;
							if (a > 6.02) continue;
						}
						pin(pose, vc, m, v, st, a, c, frame(s, last, o + 3), 0.0F, p, s.timeMs, 0.0F, light);
					}
				}
			}

			if (sweep) {
				box(pose, vc, m, v, 0.0F, barY, 0.5F - barA, 0.41F, 0.040F, 0.015F, 0xFF3A3A48, light);
				// Deck lift rises to 0.35 by u 0.20, holds until 0.55, then falls back to 0 at u =
				// 1, raising the standing pins off the lane and back.
				float lift = u < 0.20F ? 0.35F * (u / 0.20F) : u < 0.55F ? 0.35F : 0.35F * (1.0F - (u - 0.55F) / 0.45F);
				for (int p = 0; p < 10; p++) {
					if ((s.standing & (1 << p)) != 0) {
						pin(pose, vc, m, v, 0, (float) BowlingSim.RACK_A[p], (float) BowlingSim.RACK_C[p], 0.0F, 0.0F, p, s.timeMs, lift, light);
					}
				}
				float ty = 0.405F + lift;
				box(pose, vc, m, v, 0.0F, ty, -4.98F, 0.40F, 0.020F, 0.38F, 0xFF262632, light);
			}
		} else {
			// Phases 0 and 4+, or no recording: draw the standing mask at rack positions.
			for (int p = 0; p < 10; p++) {
				if ((s.standing & (1 << p)) != 0) {
					pin(pose, vc, m, v, 0, (float) BowlingSim.RACK_A[p], (float) BowlingSim.RACK_C[p], 0.0F, 0.0F, p, s.timeMs, 0.0F, light);
				}
			}
		}

		if (s.aim != null) {
			BowlingSim sim = new BowlingSim(0, s.aim, 0L, false);
			int full = 15728880;
			// Previews the throw with a fresh simulation, at most 70 steps, stopping when the ball
			// is gone or past a = 5.22.
			for (int i = 0; i < 70 && !sim.ballGone && sim.ba < 5.22; i++) {
				sim.step();
				// Dots on odd steps only, and none while the ball is in the gutter.
				if (i % 2 == 1 && !sim.gutter) {
					float a = (float) sim.ba;
					float c = (float) sim.bc;
					float r = 0.018F;
					// Fades with distance: a = 1 gives alpha 200, a = 3.1 gives 140, a = 5.2 gives
					// 80; never below 40.
					int alpha = (int) (200.0 - 120.0 * Math.min(1.0, (a - 1.0) / 4.2));
					int col = ArcadeFrame.withAlpha(ArcadeFrame.rainbow(s.timeMs, a * 0.10F) & 0xFFFFFF, Math.max(40, alpha));
					flat(pose, vc, c - r, 0.129F, 0.5F - a - r, c + r, 0.5F - a + r, col, full);
				}
			}
		}
	}

	private static float lerp(float a, float b, float k) {
		return a + (b - a) * k;
	}

	// ================= pins and balls =================

	/** One pin. {@code state} 0 stands upright (swaying with {@code wobble}); any other state lies it down along {@code lie}. */
	private static void pin(class_4587.class_4665 pose, class_4588 vc, Matrix4f m, Vector3f v,
			int state, float a, float c, float lie, float wobble, int index, long timeMs, float lift, int light) {
		float x = c;
		float z = 0.5F - a;
		if (state == 0) {
			m.identity().translate(x, SURF + lift, z);
			if (wobble > 0.02F) {
				// Sway is phase-shifted by pin index so neighbouring pins do not move in step;
				// pins with wobble up to 0.02 stay still.
				float w = wobble * 0.22F * (float) Math.sin(timeMs / 45.0 + index * 1.7);
				m.rotateX(w).rotateZ(w * 0.6F);
			}
		} else {
			float base = a > 6.02 ? PIT_Y : (Math.abs(c) > 0.395 ? GUTTER_Y : SURF);
			float dx = (float) Math.sin(lie);
			float dz = (float) -Math.cos(lie);
			// Turns the lie angle into a yaw; e.g. lie 0 gives dx 0, dz -1 and yaw π. The X turn
			// of π/2 lays the pin on its side.
			float yaw = (float) Math.atan2(dx, dz);
			m.identity().translate(x, base + 0.042F, z).rotateY(yaw).rotateX(1.5707964F)
				.translate(0.0F, -0.1125F, 0.0F);
		}

		// Six stacked boxes from height 0 to 0.25 give the pin profile; half-widths vary to shape
		// base, belly, neck and head.
		mbox(pose, vc, m, v, 0.026F, 0.0F, 0.03F, PIN_WHITE, light);
		mbox(pose, vc, m, v, 0.042F, 0.03F, 0.13F, PIN_WHITE, light);
		mbox(pose, vc, m, v, 0.024F, 0.13F, 0.15F, PIN_WHITE, light);
		mbox(pose, vc, m, v, 0.022F, 0.15F, 0.172F, PIN_RED, light);
		mbox(pose, vc, m, v, 0.02F, 0.172F, 0.19F, PIN_WHITE, light);
		mbox(pose, vc, m, v, 0.029F, 0.19F, 0.25F, PIN_WHITE, light);
	}

	private static void ball(class_4587.class_4665 pose, class_4588 vc, Matrix4f m, Vector3f v,
			float x, float y, float z, float roll, int col, int light) {
		m.identity().translate(x, y, z).rotateX(-roll);
		// A cube of half-size 0.86 R with three slabs reaching 0.98 R along each axis approximates
		// a sphere.
		float h = BALL_R * 0.86F;
		mbox(pose, vc, m, v, h, -h, h, col, light);
		float e = BALL_R * 0.98F;
		float i = BALL_R * 0.55F;
		int c2 = NeonSignRenderer.scaleRgb(col, 0.85F);
		mboxXYZ(pose, vc, m, v, -i, -e, -i, i, e, i, c2, light);
		mboxXYZ(pose, vc, m, v, -e, -i, -i, e, i, i, c2, light);
		mboxXYZ(pose, vc, m, v, -i, -i, -e, i, i, e, c2, light);
		int hole = 0xFF0C0814;
		// Finger holes sit 0.001 above the top face so they do not z-fight with it.
		float hy = h + 0.001F;
		float hr = 0.011F;
		mquad(pose, vc, m, v, -0.03F - hr, hy, -0.02F - hr, -0.03F + hr, hy, -0.02F + hr, hole, light);
		mquad(pose, vc, m, v, 0.03F - hr, hy, -0.02F - hr, 0.03F + hr, hy, -0.02F + hr, hole, light);
		mquad(pose, vc, m, v, -hr, hy, 0.03F - hr, hr, hy, 0.03F + hr, hole, light);
	}

	private static void mbox(class_4587.class_4665 pose, class_4588 vc, Matrix4f m, Vector3f v,
			float hw, float y0, float y1, int col, int light) {
		mboxXYZ(pose, vc, m, v, -hw, y0, -hw, hw, y1, hw, col, light);
	}

	private static void mboxXYZ(class_4587.class_4665 pose, class_4588 vc, Matrix4f m, Vector3f v,
			float x0, float y0, float z0, float x1, float y1, float z1, int col, int light) {
		// Faces are shaded by direction: top full color, front and back 92 %, sides 82 %, bottom
		// 60 %.
		int top = col;
		int side = NeonSignRenderer.scaleRgb(col, 0.82F);
		int front = NeonSignRenderer.scaleRgb(col, 0.92F);
		int bottom = NeonSignRenderer.scaleRgb(col, 0.60F);
		mq(pose, vc, m, v, x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1, top, light);
		mq(pose, vc, m, v, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, bottom, light);
		mq(pose, vc, m, v, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, front, light);
		mq(pose, vc, m, v, x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0, front, light);
		mq(pose, vc, m, v, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, side, light);
		mq(pose, vc, m, v, x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0, side, light);
	}

	private static void mquad(class_4587.class_4665 pose, class_4588 vc, Matrix4f m, Vector3f v,
			float x0, float y, float z0, float x1, float y1, float z1, int col, int light) {
		mq(pose, vc, m, v, x0, y, z0, x1, y, z0, x1, y1, z1, x0, y1, z1, col, light);
	}

	/**
	 * Scratch corners per thread, overwritten on every mq call; results must be used before the
	 * next call.
	 */
	private static final ThreadLocal<Vector3f[]> CORNERS =
			ThreadLocal.withInitial(() -> new Vector3f[] { new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f() });

	private static final float SHEET_TOP = 2.6999998F;
	private static final float SHEET_MID = 2.57F;
	private static final float SHEET_BOT = 2.4199998F;

	private static void mq(class_4587.class_4665 pose, class_4588 vc, Matrix4f m, Vector3f v,
			float x0, float y0, float z0, float x1, float y1, float z1,
			float x2, float y2, float z2, float x3, float y3, float z3, int col, int light) {
		Vector3f[] p = CORNERS.get();
		// The local matrix m positions the corners; the pose is applied afterwards in quad.
		m.transformPosition(p[0].set(x0, y0, z0));
		m.transformPosition(p[1].set(x1, y1, z1));
		m.transformPosition(p[2].set(x2, y2, z2));
		m.transformPosition(p[3].set(x3, y3, z3));
		quad(pose, vc, p[0].x, p[0].y, p[0].z, p[1].x, p[1].y, p[1].z, p[2].x, p[2].y, p[2].z, p[3].x, p[3].y, p[3].z, col, light);
	}

	private static void box(class_4587.class_4665 pose, class_4588 vc, Matrix4f m, Vector3f v,
			float cx, float cy, float cz, float hx, float hy, float hz, int col, int light) {
		// Resets m so the box is placed directly in lane-relative coordinates.
		m.identity();
		mboxXYZ(pose, vc, m, v, cx - hx, cy - hy, cz - hz, cx + hx, cy + hy, cz + hz, col, light);
	}

	private static void flat(class_4587.class_4665 pose, class_4588 vc, float x0, float y, float z0, float x1, float z1, int color, int light) {
		quad(pose, vc, x0, y, z0, x1, y, z0, x1, y, z1, x0, y, z1, color, light);
	}

	private static void quad(class_4587.class_4665 pose, class_4588 vc, float x0, float y0, float z0, float x1, float y1, float z1,
			float x2, float y2, float z2, float x3, float y3, float z3, int color, int light) {
		// Each quad is emitted twice, the second time in reverse vertex order, so both windings
		// exist and the face shows from either side.
		vc.method_56824(pose, x0, y0, z0).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
		vc.method_56824(pose, x1, y1, z1).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
		vc.method_56824(pose, x2, y2, z2).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
		vc.method_56824(pose, x3, y3, z3).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
		vc.method_56824(pose, x3, y3, z3).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
		vc.method_56824(pose, x2, y2, z2).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
		vc.method_56824(pose, x1, y1, z1).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
		vc.method_56824(pose, x0, y0, z0).method_39415(color).method_22913(0.0F, 0.0F).method_60803(light);
	}

	// ================= scoring panel =================

	/** The 10-frame board x-edges (model X): a 10.5-unit grid, the last frame one and a half units wide. */
	private static float[] frameEdges() {
		float x0 = -0.81F, x1 = 0.81F;
		// unit = 1.62 / 10.5 ≈ 0.154; edges 0–9 step one unit from -0.81 and edge 10 adds 1.5
		// units, ending exactly at 0.81.
		float unit = (x1 - x0) / 10.5F;
		float[] e = new float[11];
		for (int i = 0; i <= 10; i++) e[i] = x0 + unit * Math.min(i, 9) + (i == 10 ? unit * 1.5F : 0.0F);
		return e;
	}

	private static boolean calloutLive(State s) {
		// A callout stays on the board for 44 ticks; negative elapsed time means it has not
		// started.
		return s.callout != 0 && s.sinceCallout >= 0.0
				&& s.sinceCallout < 44.0;
	}

	private static boolean justEnded(State s) {
		// The final-score page lasts 200 ticks after a game ends and is skipped when lastTickets
		// is negative.
		return !s.active && s.sinceFinish >= 0.0 && s.sinceFinish < 200.0 && s.lastTickets >= 0;
	}

	/** The scoring panel: posts, backing, border, the ruled grid, the current-frame highlight and the pin indicator. */
	private void boardGeometry(State s, class_4587.class_4665 pose, class_4588 vc) {
		int full = 15728880;
		long t = s.timeMs;

		// Border color: rainbow during a callout or just after a game, purple while playing, and
		// idle purple with alpha pulsing between 70 and 230.
		int frame = s.active ? (calloutLive(s) ? ArcadeFrame.rainbow(t, 0.0F) : PURPLE)
				: justEnded(s) ? ArcadeFrame.rainbow(t, 0.0F)
				: ArcadeFrame.withAlpha(0x9B5CFF, (int) (150 + 80 * Math.sin(t / 600.0)));
		int metal = 0xFF4A4E5C;
		for (float px : new float[] { -0.73F, 0.73F }) {
			quad(pose, vc, px - 0.012F, BY1, -1.81F, px + 0.012F, BY1, -1.81F,
				px + 0.012F, 3.56F, -1.81F, px - 0.012F, 3.56F, -1.81F, metal, s.lightCoords);
		}
		// Dark backing just behind the panel uses world light; the panel and border in front use
		// the constant packed light value.
		quad(pose, vc, BX0, BY0, -1.8199999F, BX1, BY0, -1.8199999F, BX1, BY1, -1.8199999F, BX0, BY1, -1.8199999F, 0xFF16141E, s.lightCoords);
		quad(pose, vc, BX0, BY0, BZ, BX1, BY0, BZ, BX1, BY1, BZ, BX0, BY1, BZ, 0xF00A0A14, full);
		float e = 0.020F, z = -1.798F;
		quad(pose, vc, BX0, BY1 - e, z, BX1, BY1 - e, z, BX1, BY1, z, BX0, BY1, z, frame, full);
		quad(pose, vc, BX0, BY0, z, BX1, BY0, z, BX1, BY0 + e, z, BX0, BY0 + e, z, frame, full);
		quad(pose, vc, BX0, BY0, z, BX0 + e, BY0, z, BX0 + e, BY1, z, BX0, BY1, z, frame, full);
		quad(pose, vc, BX1 - e, BY0, z, BX1, BY0, z, BX1, BY1, z, BX1 - e, BY1, z, frame, full);

		// Grid, highlight and pin indicator are drawn only during a game.
		if (!s.active) return;

		float[] ed = frameEdges();
		int grid = 0xFF5A4A80;
		float lw = 0.004F, gz = z + 0.001F;
		quad(pose, vc, ed[0], SHEET_TOP - lw, gz, ed[10], SHEET_TOP - lw, gz, ed[10], SHEET_TOP + lw, gz, ed[0], SHEET_TOP + lw, gz, grid, full);
		quad(pose, vc, ed[0], SHEET_BOT - lw, gz, ed[10], SHEET_BOT - lw, gz, ed[10], SHEET_BOT + lw, gz, ed[0], SHEET_BOT + lw, gz, grid, full);
		for (int i = 0; i <= 10; i++) {
			quad(pose, vc, ed[i] - lw, SHEET_BOT, gz, ed[i] + lw, SHEET_BOT, gz, ed[i] + lw, SHEET_TOP, gz, ed[i] - lw, SHEET_TOP, gz, grid, full);
		}
		BowlingScore sc = new BowlingScore(s.rolls);
		int[] pos = sc.position();
		for (int f = 0; f < 10; f++) {
			// Frames 0–8 get a divider only between their two boxes; frame 9 gets dividers at all
			// three box starts. The mid line skips the first box of frames 0–8.
			int boxes = f == 9 ? 3 : 2;
			float bw = (ed[f + 1] - ed[f]) / (f == 9 ? 3.0F : 2.0F);
			for (int b = f == 9 ? 0 : 1; b < boxes; b++) {
				float x0 = ed[f] + bw * b;
				quad(pose, vc, x0 - lw, SHEET_MID, gz, x0 + lw, SHEET_MID, gz, x0 + lw, SHEET_TOP, gz, x0 - lw, SHEET_TOP, gz, grid, full);
			}
			quad(pose, vc, ed[f] + (f == 9 ? 0.0F : bw), SHEET_MID - lw, gz, ed[f + 1], SHEET_MID - lw, gz,
				ed[f + 1], SHEET_MID + lw, gz, ed[f] + (f == 9 ? 0.0F : bw), SHEET_MID + lw, gz, grid, full);
			// Highlight sits 0.0005 behind the grid lines so the lines stay visible over it; alpha
			// pulses 20 to 100.
			if (f == pos[0] && !sc.over()) {
				int hl = ArcadeFrame.withAlpha(0x9B5CFF, (int) (60 + 40 * Math.sin(t / 250.0)));
				quad(pose, vc, ed[f], SHEET_BOT, gz - 0.0005F, ed[f + 1], SHEET_BOT, gz - 0.0005F,
					ed[f + 1], SHEET_TOP, gz - 0.0005F, ed[f], SHEET_TOP, gz - 0.0005F, hl, full);
			}
		}

		// pin indicator triangle, rows of 1 to 4: lit = standing, dark = down
		float cx = 0.69000006F, cy = 2.275F, sp = 0.026F;
		int idx = 0;
		for (int r = 0; r < 4; r++) {
			for (int k = 0; k <= r; k++) {
				// Rows are centered on cx and stacked downward from row 0 at the top; idx walks
				// rows in order so bit 0 is the single front pin.
				float px = cx + (k - r / 2.0F) * sp;
				float py = cy + (3 - r) * sp * 0.85F - 0.035F;
				boolean up = (s.standing & (1 << idx)) != 0;
				int col = up ? 0xFFF4F4F4 : 0xFF3A3448;
				float pr = 0.008F;
				quad(pose, vc, px - pr, py - pr, gz, px + pr, py - pr, gz, px + pr, py + pr, gz, px - pr, py + pr, gz, col, full);
				idx++;
			}
		}
	}

	// ================= text =================

	private static String clip(String s, int max) {
		return s.length() > max ? s.substring(0, max) : s;
	}

	private void boardText(State s, class_4587 poseStack, SubmitNodeCollector collector) {
		long t = s.timeMs;
		poseStack.method_22903();
		// Text plane sits 0.002 in front of the grid so glyphs are not hidden by the panel quads.
		poseStack.method_46416(0.0F, 0.0F, -1.796F);
		float w = 1.5640001F;

		if (s.active) {
			BowlingScore sc = new BowlingScore(s.rolls);
			float headY = 2.7749999F;
			if (calloutLive(s)) {
				int col = ClientBowling.calloutColor(s.callout);
				// The gold callout color is swapped for the animated rainbow.
				if (col == 0xFFFFD54F) col = ArcadeFrame.rainbow(t, 0.0F);
				text(poseStack, collector, ClientBowling.calloutText(s.callout, s.calloutValue), 0.0F, headY, 0.0105F, w, col);
			} else {
				textLeft(poseStack, collector, clip(s.player, 16), -0.80F, headY, 0.0058F, 0.90F, 0xFFE0E0F0);
				String total = ClientBowling.tr("board_score", sc.runningTotal());
				textRight(poseStack, collector, total, 0.80F, headY, 0.0068F, 0.70F, 0xFFFFD54F);
			}

			float[] ed = frameEdges();
			String[][] marks = sc.marks();
			int[] totals = sc.frameTotals();
			for (int f = 0; f < 10; f++) {
				int boxes = f == 9 ? 3 : 2;
				// Here frames 0–8 split into two equal boxes, matching the grid dividers, so each
				// mark is centered in its box.
				float bw = (ed[f + 1] - ed[f]) / boxes;
				for (int b = 0; b < boxes; b++) {
					String mk = marks[f][b];
					if (!mk.isEmpty()) {
						int col = "X".equals(mk) ? 0xFFFFD54F : "/".equals(mk) ? 0xFF39FF6A : "-".equals(mk) ? 0xFFB0A8C8 : 0xFFE6ECFF;
						text(poseStack, collector, mk, ed[f] + bw * (b + 0.5F), 2.6349998F, 0.0052F, bw * 0.90F, col);
					}
				}
				// Negative totals are frames not yet scorable and stay blank.
				if (totals[f] >= 0) {
					text(poseStack, collector, String.valueOf(totals[f]), (ed[f] + ed[f + 1]) * 0.5F,
						2.495F, 0.0058F, (ed[f + 1] - ed[f]) * 0.9F, 0xFFFFFFFF);
				}
			}

			int[] pos = sc.position();
			// Frame shown is capped at 10 so a position past the last frame still reads as frame
			// 10.
			String foot = s.phase == 0
					? ClientBowling.tr("board_frame", Math.min(10, pos[0] + 1), pos[1] + 1)
					: ClientBowling.tr("board_rolling");
			textLeft(poseStack, collector, foot, -0.80F, 2.27F, 0.0050F, 1.10F, 0xFFB0B0C0);
		} else if (justEnded(s)) {
			text(poseStack, collector, ClientBowling.tr("board_final"), 0.0F, 2.76F, 0.0065F, w, 0xFFE0E0F0);
			text(poseStack, collector, String.valueOf(s.lastScore), 0.0F, 2.52F, 0.0200F, w,
				s.lastScore >= 300 ? ArcadeFrame.rainbow(t, 0.0F) : 0xFFFFD54F);
			text(poseStack, collector, s.lastTickets > 0 ? ClientBowling.tr("board_tickets", s.lastTickets) : ClientBowling.tr("board_again"),
				0.0F, 2.29F, 0.0065F, w, s.lastTickets > 0 ? 0xFF39FF6A : 0xFFB0B0C0);
		} else {
			// Idle pages alternate every 4 seconds; the top-score page falls back to the title
			// when the list is empty.
			int page = (int) ((t / 4000L) % 2);
			if (page == 1 && !s.top.isEmpty()) {
				text(poseStack, collector, ClientBowling.tr("board_top"), 0.0F, 2.78F, 0.0062F, w, ArcadeFrame.rainbow(t, 0.0F));
				for (int k = 0; k < Math.min(5, s.top.size()); k++) {
					ScoreEntry en = s.top.get(k);
					String line = (k + 1) + ". " + clip(en.name(), 12) + "  " + en.score();
					text(poseStack, collector, line, 0.0F, 2.6899998F - k * 0.090F, 0.0055F, w, k == 0 ? 0xFFFFD54F : 0xFFE0E0F0);
				}
			} else {
				text(poseStack, collector, ClientBowling.tr("board_title"), 0.0F, 2.6899998F, 0.0125F, w, ArcadeFrame.rainbow(t, 0.0F));
				text(poseStack, collector, ClientBowling.tr("board_insert", 2), 0.0F, 2.4F, 0.0068F, w, 0xFF39FF6A);
				text(poseStack, collector, ClientBowling.tr("board_hint"), 0.0F, 2.29F, 0.0048F, w, 0xFFB0B0C0);
			}
		}
		poseStack.method_22909();
	}

	/** Centered text at the given scale, shrunk so it never gets wider than {@code maxW}. */
	private void text(class_4587 poseStack, SubmitNodeCollector collector, String s, float x, float y, float scale, float maxW, int color) {
		textAt(poseStack, collector, s, x, y, scale, maxW, color, 0);
	}

	/** Left-aligned text, starting at {@code x}. */
	private void textLeft(class_4587 poseStack, SubmitNodeCollector collector, String s, float x, float y, float scale, float maxW, int color) {
		textAt(poseStack, collector, s, x, y, scale, maxW, color, -1);
	}

	/** Right-aligned text, ending at {@code x}. */
	private void textRight(class_4587 poseStack, SubmitNodeCollector collector, String s, float x, float y, float scale, float maxW, int color) {
		textAt(poseStack, collector, s, x, y, scale, maxW, color, 1);
	}

	private void textAt(class_4587 poseStack, SubmitNodeCollector collector, String s, float x, float y, float scale, float maxW, int color, int align) {
		if (s.isEmpty()) return;
		// Width is at least 1 so an unmeasurable string cannot divide by zero below.
		int width = Math.max(1, font.method_1727(s));
		// Shrinks to fit: width 200 with maxW 0.9 and scale 0.0058 gives 0.9 / 200 = 0.0045.
		float sc = Math.min(scale, maxW / width);
		poseStack.method_22903();
		poseStack.method_46416(x, y, 0.0F);
		// Negating Y flips the font's downward-growing glyph rows so they read upright in the
		// up-pointing board space.
		poseStack.method_22905(sc, -sc, sc);
		class_5481 seq = class_2561.method_43470(s).method_30937();
		// Left align starts at x, right align ends at x, center straddles x.
		float x0 = align < 0 ? 0.0F : align > 0 ? -width : -width / 2.0F;
		collector.submitText(poseStack, x0, -4.0F, seq, false,
			class_327.class_6415.field_33995, 15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.30F));
		poseStack.method_22909();
	}

}
