package com.example.client;

import com.example.block.entity.AirHockeyBlockEntity;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.client.compat.GuiGraphicsExtractor;
import com.example.network.SessionNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_433;
import net.minecraft.class_5321;
import net.minecraft.class_9779;

import org.jetbrains.annotations.Nullable;

/**
 * Client-local exit handling for arcade sessions:
 * <ul>
 *     <li><b>ESC quits</b> — opening the pause menu leaves a machine session. Governed by
 *     {@link ArcadeClientConfig#escQuitsSessions}.</li>
 *     <li><b>Sneak to exit</b> — held with no GUI open and no item in use.</li>
 *     <li><b>Leaving the area</b> — a dimension change, a missing machine or staying far away
 *     ends the session.</li>
 * </ul>
 *
 * It only ever sends a QuitPayload; the server decides what to do with it.
 */
@Environment(EnvType.CLIENT)
public final class ClientSessionGuard {
	/** Sneak-hold length, in ticks, that exits a session. */
	public static final int HOLD_TICKS = 30;
	/** Nothing renders until a sneak has been held this long — a tap shouldn't flicker the bar. */
	private static final int SHOW_AFTER = 5;
	/** Ticks sneak has been held; only climbs while no GUI is open. */
	private static int sneakTicks;
	/** A hold that already exited can't exit again until sneak is released. */
	private static boolean sneakLatched;
	/**
	 * Pause-menu state on the last tick, so ESC quits only on the tick the menu opens, not every
	 * tick it stays open.
	 */
	private static boolean wasPaused;
	/** Whether a session was active last tick. */
	private static boolean wasActive;
	/** System time the session began — the sneak prompt shows for the first few seconds. */
	private static long activeSinceMs;
	/** Ticks the player has spent far from their session's cabinet. */
	private static int farTicks;
	/**
	 * Null after a reset, so the first tick in a new world never counts as a dimension change.
	 */
	private static @Nullable class_5321<class_1937> lastDim;
	/** Cached whack machine session — found by a throttled (2 Hz) rescan over a small cube. */
	private static @Nullable class_2338 whackPos;
	private static int whackScan;

	private ClientSessionGuard() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(ClientSessionGuard::tick);

		// Disconnect or join: drop all client-side session state.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetAll(client));
		// Also reset on join, so sessions from a previous world don't carry over.
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> resetAll(client));
		// The session-hold bar on top of gameplay.
		HudRenderCallback.EVENT.register((graphics, delta) -> {
			var g = GuiGraphicsExtractor.of(graphics);
			hud(g, delta);
			g.flushFills();
		});
	}

	/** Clears every client-side session and the guard's own state. */
	public static void resetAll(class_310 mc) {
		ClientBowling.reset();
		ClientHoop.reset();
		ClientSkee.reset();
		ClientAirHockey.reset();
		PhotoSession.reset(mc);
		whackPos = null;
		sneakTicks = 0;
		sneakLatched = false;
		farTicks = 0;
		wasActive = false;
		lastDim = null;
	}

	/** The position of the machine this player is in a session at, if any. */
	private static @Nullable class_2338 sessionPos() {
		var pos = ClientBowling.playingAt();
		if (pos == null) pos = ClientHoop.playingAt();
		if (pos == null) pos = ClientSkee.playingAt();
		if (pos == null) pos = ClientAirHockey.playingAt();
		// Whack machine sessions come from the scan in scanWhack.
		if (pos == null) pos = whackPos;
		return pos;
	}

	/** A machine session or an active photo session. */
	private static boolean sessionActive() {
		return sessionPos() != null
			|| PhotoSession.active();
	}

	/** Finds a nearby active whack machine played by this player, keeping the cached one while
	 * it stays valid. */
	private static void scanWhack(class_310 mc) {
		if (mc.field_1724 == null || mc.field_1687 == null) { whackPos = null; return; }
		String me = mc.field_1724.method_5477().getString();
		if (whackPos != null) {
			// A cached position is kept only while that machine is still active for this player;
			// otherwise it is cleared and the cube is rescanned.
			if (!(mc.field_1687.method_8321(whackPos) instanceof WhackMachineBlockEntity be)
				|| !(be.active() && me.equals(be.player())))
				whackPos = null;
			else return;
		}
		class_2338 c = mc.field_1724.method_24515();
		var m = new class_2338.class_2339();
		// The scan covers 9 by 4 by 9 blocks around the feet, 324 positions in all, and stops at
		// the first match.
		for (int dy = -2; dy <= 1; dy++)
			for (int dx = -4; dx <= 4; dx++)
				for (int dz = -4; dz <= 4; dz++) {
					m.method_10103(c.method_10263() + dx, c.method_10264() + dy, c.method_10260() + dz);
					if (mc.field_1687.method_8321(m) instanceof WhackMachineBlockEntity be
						&& (be.active() && me.equals(be.player()))) {
						whackPos = m.method_10062();
						return;
					}
				}
	}

	private static void send(int reason) {
		// Nothing is sent if the server can't accept the quit channel.
		if (ClientPlayNetworking.canSend(SessionNetworking.QuitPayload.TYPE))
			ClientPlayNetworking.send(new SessionNetworking.QuitPayload(reason));
	}

	/** @param reason 0 sneak-exit, 1 ESC, 2 out of range, dimension change or machine gone. */
	private static void leave(class_310 mc, int reason) {
		// Read before the resets below; a photo-only session is cancelled locally and sends no
		// quit.
		boolean photo = PhotoSession.active();
		if (sessionPos() != null) send(reason);
		if (photo) PhotoSession.cancel(mc, "cancelled");
		ClientBowling.reset();
		ClientHoop.reset();
		ClientSkee.reset();
		ClientAirHockey.reset();
		whackPos = null;
	}

	/** Has the loaded block this session points at been destroyed, or swapped to something else? */
	private static boolean machineMissing(class_310 mc, class_2338 pos) {
		// An unloaded position can't be checked, so it never counts as missing. Whack sessions
		// fall through to false here because scanWhack drops them itself.
		if (mc.field_1687 == null || !mc.field_1687.method_8477(pos)) return false;
		var be = mc.field_1687.method_8321(pos);
		if (pos.equals(ClientBowling.playingAt())) return !(be instanceof BowlingLaneBlockEntity);
		if (pos.equals(ClientHoop.playingAt())) return !(be instanceof HoopMachineBlockEntity);
		if (pos.equals(ClientSkee.playingAt())) return !(be instanceof SkeeLaneBlockEntity);
		if (pos.equals(ClientAirHockey.playingAt())) return !(be instanceof AirHockeyBlockEntity);
		return false;
	}

	private static void tick(class_310 mc) {
		if (mc.field_1724 == null || mc.field_1687 == null) return;

		class_5321<class_1937> dim = mc.field_1687.method_27983();
		// Leaves before lastDim is updated, so the change is seen exactly once.
		if (lastDim != null && !lastDim.equals(dim)) leave(mc, SessionNetworking.REASON_FAILSAFE); // dimension changed
		lastDim = dim;

		// Whack machine sessions are only found by scanning, every 10 ticks.
		if (++whackScan % 10 == 0) scanWhack(mc);

		boolean active = sessionActive();
		// The start time is set only on the tick a session begins and drives the five-second sneak
		// prompt.
		if (active && !wasActive) activeSinceMs = System.currentTimeMillis();
		wasActive = active;

		boolean paused = mc.field_1755 instanceof class_433;

		// No session: reset the counters; the latch holds only while sneak stays down.
		if (!active) { sneakTicks = 0; farTicks = 0; wasPaused = paused; if (sneakLatched) sneakLatched = mc.field_1690.field_1832.method_1434(); return; }

		// ESC: opening the pause menu leaves a machine session.
		if (paused && !wasPaused && ArcadeClientConfig.escQuitsSessions && sessionPos() != null)
			{ leave(mc, SessionNetworking.REASON_MENU); wasPaused = true; return; }
		wasPaused = paused;

		// Sneak counts only with no screen open and no item in use.
		boolean sneak = mc.field_1755 == null && mc.field_1690.field_1832.method_1434()
			&& !mc.field_1724.method_6115();
		// Releasing sneak, opening a screen or using an item clears both the count and the latch.
		if (!sneak) {
			sneakLatched = false;
			sneakTicks = 0;
		} else if (!sneakLatched && ++sneakTicks >= HOLD_TICKS) {
			// Exit once per press; sneak must be released before it can exit again.
			sneakLatched = true;
			// Resetting the count hides the bar right after the exit.
			sneakTicks = 0;
			leave(mc, SessionNetworking.REASON_SNEAK);
			return;
		}

		// Every 10 ticks: leave if the machine is gone or the player stayed over 12 blocks
		// away for 60 ticks.
		class_2338 pos = sessionPos();
		// Each check adds 10 to farTicks, so 60 means six far checks in a row. Any check within
		// range resets it to zero.
		if (pos != null && mc.field_1724.field_6012 % 10 == 0) {
			double far = 12.0;
			// Squared distance to the block centre is compared against 12 squared, which is 144.
			boolean away = mc.field_1724.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > far * far;
			farTicks = away ? farTicks + 10 : 0;
			if (machineMissing(mc, pos) || farTicks >= 60) leave(mc, SessionNetworking.REASON_FAILSAFE);
		}
	}

	private static void hud(GuiGraphicsExtractor g, class_9779 delta) {
		var mc = class_310.method_1551();
		if (mc.field_1724 == null) return;
		// wasActive comes from the last tick. The HUD is hidden while any screen is open.
		if (!wasActive || mc.field_1755 != null) return;
		int cx = g.guiWidth() / 2;
		int y = g.guiHeight() / 2 + 34;
		if (sneakTicks >= SHOW_AFTER) {
			// For example, 15 held ticks give t = 0.5, which fills 40 of the 80 pixels.
			float t = Math.min(1f, sneakTicks / (float) HOLD_TICKS);
			int w = 80;
			// The dark backing is one pixel wider than the bar on every side.
			g.fill(cx - w / 2 - 1, y - 1, cx + w / 2 + 1, y + 4, 0xC0000000);
			// Fill warms from amber toward red as the hold nears completion.
			g.fill(cx - w / 2, y, cx - w / 2 + Math.round(w * t), y + 3,
				ArcadeFrame.lerpColor(0xFFFFD54F, 0xFFFF5252, t));
			g.centeredText(mc.field_1772, class_2561.method_43471("minigamesarcade.session.leaving").getString(), cx, y + 7, 0xFFFFFFFF);
		} else if (System.currentTimeMillis() - activeSinceMs < 5000) {
			// The sneak hint shows only in the first 5000 ms of a session, while no hold is being
			// shown.
			g.centeredText(mc.field_1772, class_2561.method_43471("minigamesarcade.session.hold_sneak").getString(), cx, y + 7, ArcadeFrame.withAlpha(0x00FFFFFF, 176));
		}
	}
}
