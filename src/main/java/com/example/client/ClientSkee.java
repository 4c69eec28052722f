package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.SkeeMeter;
import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.SkeeNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1109;
import net.minecraft.class_1268;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_3532;
import net.minecraft.class_3965;
import net.minecraft.class_9779;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of the skee-ball lane: while playing, hold use to charge the throw meter and release
 * to throw; the HUD shows the rack, score, next ticket tier and, for your own ball, the ring that
 * was hit plus the points gained.
 */
@Environment(EnvType.CLIENT)
public final class ClientSkee {

	/**
	 * Holds only static state and handlers and is never instantiated.
	 */
	private ClientSkee() {
	}

	/** The lane the local player is currently playing, or null. */
	@Nullable
	public static class_2338 playingAt() {
		// Returns null whenever the last state packet said inactive, even though lane still holds
		// that packet's position.
		return active ? lane : null;
	}

	/** Clears all client-side skee state. */
	public static void reset() {
		// Clears releasedMeter to -1 so the frozen meter is not redrawn. Thrown, score and spec
		// are left for the next state packet to overwrite.
		SkeeThrowAnim.clear();
		active = false;
		lane = null;
		charging = false;
		inFlight = false;
		endShownMs = 0;
		releasedMeter = -1;
	}

	// -- state --------------------------------------------------------------
	@Nullable
	private static class_2338 lane;
	/**
	 * All state is read and written on the client thread, because every receiver below hops there
	 * through execute.
	 */
	private static boolean active;
	private static int thrown;
	private static int resolved;
	private static int score;
	private static boolean inFlight;
	private static boolean charging;
	private static long chargeStartMs;
	private static long lastThrowMs;
	private static long lastFxMs;
	private static int lastPoints;
	private static String lastRing = "";
	private static long endShownMs;
	private static int endScore;
	private static int endTickets;
	/**
	 * The -1 never matches a half sweep, so the first tick sound of each charge always plays.
	 */
	private static int lastHalfSweep = -1;
	/**
	 * This is the spec for seed 0 until the first state packet brings the real ball seed.
	 */
	private static SkeeMeter.Spec spec = SkeeMeter.spec(0L);
	/** Meter value at the last release and when it happened, shown briefly afterwards.
	 * -1 = nothing to show. */
	private static double releasedMeter = -1;
	private static long releasedMs;
	/** Curve, aim and hold of the last throw, used to redraw the meter after release. */
	private static SkeeMeter.Spec releasedSpec = spec;
	private static double releasedAim;
	private static long releasedHold;

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.StatePayload.TYPE,
				(payload, context) -> context.client().execute(() -> onState(payload)));
		ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.FxPayload.TYPE,
				(payload, context) -> context.client().execute(() -> onFx(payload)));
		ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.AnimPayload.TYPE,
				(payload, context) -> context.client().execute(() ->
						SkeeThrowAnim.set(payload.entityId(), payload.phase())));
		ClientTickEvents.END_CLIENT_TICK.register(ClientSkee::tick);
		HudRenderCallback.EVENT.register((graphics, delta) -> {
			GuiGraphicsExtractor g = GuiGraphicsExtractor.of(graphics);
			hud(g, delta);
			g.flushFills();
		});
	}

	private static void onState(SkeeNetworking.StatePayload payload) {
		// Captured before the overwrite so only the active-to-inactive edge starts the end
		// summary. Repeated inactive packets then don't restart its 5000 ms timer.
		boolean wasActive = active;
		lane = payload.lane();
		active = payload.active();
		thrown = payload.thrown();
		resolved = payload.resolved();
		score = payload.score();
		inFlight = payload.inFlight();
		spec = SkeeMeter.spec(payload.ballSeed());
		if (!active) {
			// Cancels any local charge as soon as the server ends the game.
			stopCharging();
			if (wasActive) {
				endShownMs = System.currentTimeMillis();
				endScore = score;
				// The tickets shown are derived locally from the final score.
				endTickets = ArcadeEconomy.skeeTickets(score);
			}
		}
	}

	private static void onFx(SkeeNetworking.FxPayload payload) {
		class_310 mc = class_310.method_1551();
		// With no world loaded the packet is dropped, including the HUD readout for our own lane.
		if (mc.field_1687 == null) {
			return;
		}
		long now = System.currentTimeMillis();
		boolean mine = payload.lane().equals(lane);
		if (mc.field_1687.method_8321(payload.lane()) instanceof SkeeLaneBlockEntity be) {
			// A non-negative ticket count marks the end-of-game packet. A negative count marks a
			// single shot landing.
			if (payload.tickets() >= 0) {
				be.endUntilMs = now + 4500;
				be.endTickets = payload.tickets();
			} else {
				// Everyone watching sees the shot land: flash the target and float points off the
				// ring it hit.
				be.flashUntilMs = now + (payload.points() >= 50 ? 1600 : 900);
				be.flashColor = ringColor(payload.ring());
				// A zero-point shot shows the ring name instead of "+0".
				String text = payload.points() > 0 ? "+" + payload.points()
						: class_2561.method_43471("minigamesarcade.skee.ring." + payload.ring()).getString();
				be.popups.add(new SkeeLaneBlockEntity.Popup(text, ringColor(payload.ring()),
						payload.x(), payload.z(), now));
				// Keeps at most 6 popups, dropping the oldest first.
				if (be.popups.size() > 6) {
					be.popups.remove(0);
				}
			}
		}
		// Only shot packets for our own lane update the HUD ring readout. End packets never do.
		if (mine && payload.tickets() < 0) {
			lastFxMs = now;
			lastPoints = payload.points();
			lastRing = payload.ring();
		}
	}

	/** Ring color for the HUD, taken from {@link SkeeMeter}; unknown rings get a muted grey. */
	public static int ringColor(String ring) {
		// Only these six names are looked up in SkeeMeter. Any other ring gets the grey.
		return switch (ring) {
			case "pocket", "bullseye", "40", "30", "20", "10" -> SkeeMeter.ringColor(ring);
			default -> 0xFF8A93A8;
		};
	}

	private static boolean lookingAtLane(class_310 mc) {
		// The crosshair must be on a block, and that block must be a SkeeBallBlock whose startPos
		// is this lane.
		if (lane == null || mc.field_1687 == null
				|| !(mc.field_1765 instanceof class_3965 bhr)
				|| bhr.method_17783() != class_239.class_240.field_1332) {
			return false;
		}
		class_2680 state = mc.field_1687.method_8320(bhr.method_17777());
		return state.method_26204() instanceof SkeeBallBlock
				&& SkeeBallBlock.startPos(state, bhr.method_17777()).equals(lane);
	}

	/** Current meter reading for the charge that started at {@code chargeStartMs}, read straight off
	 * {@link SkeeMeter#meter}. */
	public static float power(long now) {
		// Only meaningful while charging, since chargeStartMs is set when a charge begins.
		return (float) SkeeMeter.meter(spec, now - chargeStartMs);
	}

	private static float aimRadians(class_310 mc) {
		if (lane == null || mc.field_1687 == null || mc.field_1724 == null) {
			// Aims straight when the lane block is gone or is no longer a SkeeBallBlock.
			return 0;
		}
		class_2680 state = mc.field_1687.method_8320(lane);
		if (!(state.method_26204() instanceof SkeeBallBlock)) {
			return 0;
		}
		class_2350 facing = state.method_11654(SkeeBallBlock.FACING);
		// Player yaw relative to the lane direction, limited to a small sway either side.
		float deg = class_3532.method_15393(mc.field_1724.method_36454() - facing.method_10144());
		// An offset of 40 degrees becomes 12.
		deg = class_3532.method_15363(deg, -12.0F, 12.0F);
		return (float) Math.toRadians(deg);
	}

	private static void stopCharging() {
		// Repeated calls do nothing, so the cancel packet goes out once per charge.
		if (!charging) {
			return;
		}
		charging = false;
		class_310 mc = class_310.method_1551();
		if (mc.field_1724 != null) {
			SkeeThrowAnim.set(mc.field_1724.method_5628(), 0);
		}
		// Skips the send when there is no connection.
		if (lane != null && mc.method_1562() != null) {
			ClientPlayNetworking.send(new SkeeNetworking.ChargePayload(lane, false));
		}
	}

	private static void tick(class_310 mc) {
		// Leaving the game or losing the player always cancels a pending charge.
		if (!active || lane == null || mc.field_1724 == null) {
			stopCharging();
			return;
		}
		long now = System.currentTimeMillis();
		boolean down = mc.field_1690.field_1904.method_1434();
		// Ready means no screen open, no ball rolling, balls left out of 9, and 600 ms since the
		// last release.
		boolean ready = mc.field_1755 == null && !inFlight && thrown < 9
				&& now - lastThrowMs >= 600;

		// Use may already be held beforehand, so a charge starts on the first tick that all
		// conditions hold.
		if (!charging && down && ready && lookingAtLane(mc)) {
			charging = true;
			chargeStartMs = now;
			lastHalfSweep = -1;
			// Start the local wind-up animation right away.
			SkeeThrowAnim.set(mc.field_1724.method_5628(), 1);
			ClientPlayNetworking.send(new SkeeNetworking.ChargePayload(lane, true));
		}

		if (charging) {
			if (mc.field_1755 != null) {
				// Opened a menu mid-charge: back out without throwing.
				stopCharging();
				return;
			}
			// Tick sound on each half sweep of the meter, alternating pitch.
			int half = SkeeMeter.halfSweep(spec, now - chargeStartMs);
			if (half != lastHalfSweep) {
				lastHalfSweep = half;
				mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_15204.comp_349(),
						half % 2 == 0 ? 1.2F : 1.8F, 0.25F));
			}
			if (!down) {
				// Hold is clamped to 60..20000 ms. A release after under 60 ms, such as a 40 ms
				// tap, cancels instead of throwing.
				long hold = Math.max(60, Math.min(20000L, now - chargeStartMs));
				if (now - chargeStartMs < 60) {
					stopCharging();
					return;
				}
				// Marked in flight locally so no second charge starts before the server answers.
				// The next state packet overwrites it.
				charging = false;
				lastThrowMs = now;
				releasedMeter = SkeeMeter.meter(spec, hold);
				releasedMs = now;
				releasedSpec = spec;
				releasedAim = SkeeMeter.clampAim(aimRadians(mc));
				releasedHold = hold;
				inFlight = true;
				SkeeThrowAnim.set(mc.field_1724.method_5628(), 2);
				mc.field_1724.method_6104(class_1268.field_5808);
				// The cast to int is lossless because hold is at most 20000.
				ClientPlayNetworking.send(new SkeeNetworking.ThrowPayload(lane, (int) hold, aimRadians(mc)));
			}
		}
	}

	/** Size of the throw meter bar in GUI pixels. */
	private static final int METER_H = 92;
	private static final int METER_W = 10;

	/** Draws the vertical throw meter just right of the screen center, filled bottom-up with the
	 * ring each meter value would reach, plus a needle, percentage and aim readout. */
	private static void drawThrowHud(GuiGraphicsExtractor g, class_310 mc, class_327 font, long now) {
		int cx = g.guiWidth() / 2;
		int cy = g.guiHeight() / 2;
		// While charging, read the live curve; after release, replay the curve that was thrown.
		SkeeMeter.Spec sp = charging ? spec : releasedSpec;
		long hold = charging ? now - chargeStartMs : releasedHold;
		// Aim is live while charging and frozen at its release value afterwards.
		double aim = charging ? SkeeMeter.clampAim(aimRadians(mc)) : releasedAim;
		float m = charging ? power(now) : (float) releasedMeter;
		// Fade the frozen readout out over 900ms after release.
		float fade = charging ? 1 : 1 - (now - releasedMs) / 900f;
		int alpha = (int) (255 * Math.max(0, fade));
		int mx = cx + 34;
		int top = cy - METER_H / 2;
		int bottom = top + METER_H;
		g.fill(mx - 2, top - 2, mx + METER_W + 2, bottom + 2, ArcadeFrame.withAlpha(0, (int) (192 * fade)));
		// Color each row by the ring it would reach, drawing runs of equal color as one fill, and
		// remember the pocket/bullseye rows for the highlight band.
		int runStart = 0, runColor = 0;
		int bandLo = -1, bandHi = -1, bandColor = 0;
		// The extra pass at row == METER_H has color 0 and flushes the last run.
		for (int row = 0; row <= METER_H; row++) {
			int color = 0;
			if (row < METER_H) {
				// Samples each row at its center, for example row 0 at 0.5 / 92 ≈ 0.0054.
				double mv = (row + 0.5) / METER_H;
				String ring = SkeeMeter.ringFor(aim, SkeeMeter.curve(sp, mv, hold));
				// Pocket and bullseye at full color, the other rings darkened halfway.
				color = ArcadeFrame.lerpColor(SkeeMeter.ringColor(ring), 0xFF101018,
						"bullseye".equals(ring) || "pocket".equals(ring) ? 0.0F : 0.5F);
				if ("pocket".equals(ring) || "bullseye".equals(ring)
						&& bandColor != 0xFFFF4FD8) {
					if (bandLo < 0 || color != bandColor) {
						bandLo = row;
						bandColor = SkeeMeter.ringColor(ring);
					}
					bandHi = row;
				}
			}
			if (row == METER_H || color != runColor) {
				// A runColor of 0 means there is nothing to draw, as with the initial run.
				if (row > runStart && runColor != 0) {
					// bottom-up: row 0 sits at the bottom of the bar
					g.fill(mx, bottom - row, mx + METER_W, bottom - runStart,
							ArcadeFrame.withAlpha(runColor & 0xFFFFFF, alpha));
				}
				runStart = row;
				runColor = color;
			}
		}
		if (bandLo >= 0) {
			// Pulsing band on both sides of the bar framing the highlighted rows.
			float pulse = 0.5f + 0.5f * (float) Math.sin(now / 150.0);
			int glow = ArcadeFrame.withAlpha(bandColor & 0xFFFFFF, (int) ((0x50 + 0x70 * pulse) * fade));
			g.fill(mx - 2, bottom - bandHi - 1, mx, bottom - bandLo + 1, glow);
			g.fill(mx + METER_W, bottom - bandHi - 1, mx + METER_W + 2, bottom - bandLo + 1, glow);
		}
		// Thin highlight along the left edge of the bar.
		g.fill(mx, top, mx + 2, bottom, ArcadeFrame.withAlpha(0xFFFFFF, (int) (48 * fade)));

		// A meter value of 0.5 puts the needle 46 px above the bottom, at the bar's middle.
		int ny = bottom - Math.round(m * METER_H);
		int needle = ArcadeFrame.withAlpha(0xFFFFFF, alpha);
		g.fill(mx - 4, ny - 1, mx + METER_W + 4, ny + 1, needle);
		// little brackets either side so the hairline line never drowns in the bar.
		g.fill(mx - 6, ny - 2, mx - 4, ny + 2, needle);
		g.fill(mx + METER_W + 4, ny - 2, mx + METER_W + 6, ny + 2, needle);

		String pct = Math.round(m * 100) + "%";
		g.text(font, pct, mx + METER_W + 8, ny - 4, ArcadeFrame.withAlpha(0xFFFFFF, alpha), true);

		String aimText = String.format("%s %+.0f\u00B0",
				class_2561.method_43471("minigamesarcade.skee.aim").getString(), Math.toDegrees(aim));
		g.centeredText(font, aimText, mx + METER_W / 2, bottom + 5, ArcadeFrame.withAlpha(0xDDDDDD, alpha));
	}

	private static void hud(GuiGraphicsExtractor g, class_9779 delta) {
		class_310 mc = class_310.method_1551();
		long now = System.currentTimeMillis();
		// The end summary stays up for 5000 ms after the game ends.
		boolean showEnd = !active && now - endShownMs < 5000;
		if (!active && !showEnd) {
			return;
		}
		if (mc.field_1724 == null) {
			return;
		}
		class_327 font = mc.field_1772;

		// Compact strip just above the hotbar, leaving the screen center free for the throw meter.
		final int w = 168;
		final int h = 46;
		int x0 = (g.guiWidth() - w) / 2;
		// Sits 59 px plus a 10 px gap above the screen bottom.
		int y0 = g.guiHeight() - 59 - h - 10;
		int accent = 0xFFFF3EC8;
		g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
		g.outline(x0, y0, w, h, ArcadeFrame.withAlpha(accent, 255));
		g.outline(x0 + 1, y0 + 1, w - 2, h - 2, ArcadeFrame.withAlpha(accent, 85));

		String title = class_2561.method_43471("minigamesarcade.skee.hud_title").getString();
		g.text(font, title, x0 + 5, y0 + 4, ArcadeFrame.rainbow(now, 0f), true);
		String sc = String.valueOf(showEnd ? endScore : score);
		g.text(font, sc, x0 + w - 5 - font.method_1727(sc), y0 + 4, 0xFFFFD54F, true);

		if (showEnd) {
			String t = class_2561.method_43469("minigamesarcade.skee.hud_end", endTickets).getString();
			g.centeredText(font, t, x0 + w / 2, y0 + 19, endTickets > 0 ? ArcadeFrame.rainbow(now, 0.3f) : 0xFF8A93A8);
			g.centeredText(font, class_2561.method_43471("minigamesarcade.skee.hud_again").getString(),
					x0 + w / 2, y0 + 32, 0xFF8A93A8);
			return;
		}

		// Rack of 9 balls: dim dots for thrown balls, bright pips for those still on the rack.
		for (int i = 0; i < 9; i++) {
			float cx = x0 + 9 + i * 9;
			// With thrown = 3, balls 3..8 are drawn bright.
			boolean left = i >= thrown;
			ArcadeFrame.disc(g, cx, y0 + 18.5f, 3.5f, left ? 0xFFFFE082 : 0xFF3A3550);
			if (left) {
				ArcadeFrame.disc(g, cx - 1f, y0 + 17.5f, 1.2f, 0xFFFFFFFF);
			}
		}
		String next = nextTier(score);
		g.text(font, next, x0 + w - 5 - font.method_1727(next), y0 + 15, 0xFF8A93A8, true);

		int my = y0 + 28;
		// Keep the release readout visible for a moment after letting go.
		boolean showRelease = !charging && releasedMeter >= 0 && now - releasedMs < 900;
		if (charging || showRelease) {
			drawThrowHud(g, mc, font, now);
		}
		if (charging) {
			String hint = class_2561.method_43471("minigamesarcade.skee.hud_zones").getString();
			g.centeredText(font, hint, x0 + w / 2, my + 2, 0xFF8A93A8);
		} else if (now - lastFxMs < 1800 && lastFxMs > 0) {
			String r = class_2561.method_43471("minigamesarcade.skee.ring." + lastRing).getString()
					+ (lastPoints > 0 ? "  +" + lastPoints : "");
			// The scale starts at 1.15 on impact and eases to 1 over 400 ms.
			float pulse = 1f + 0.15f * (float) Math.max(0, 1 - (now - lastFxMs) / 400.0);
			ArcadeFrame.scaledText(g, font, r, x0 + w / 2f, my + 2, pulse, ringColor(lastRing), true);
		} else {
			String key = inFlight ? "minigamesarcade.skee.hud_rolling" : "minigamesarcade.skee.hud_hint";
			g.centeredText(font, class_2561.method_43471(key).getString(), x0 + w / 2, my + 2,
					inFlight ? 0xFF8A93A8 : ArcadeFrame.withAlpha(0xFF3EF0FF, 255));
		}
	}

	private static String nextTier(int current) {
		// Returns the first tier whose minScore exceeds the score. With SKEE_TIERS in ascending
		// order, that is the next tier.
		for (ArcadeEconomy.Tier t : ArcadeEconomy.SKEE_TIERS) {
			if (current < t.minScore()) {
				return class_2561.method_43469("minigamesarcade.skee.hud_next", t.minScore(), t.tickets())
						.getString();
			}
		}
		// Reached only when the score has passed every tier.
		return class_2561.method_43471("minigamesarcade.skee.hud_max").getString();
	}
}
