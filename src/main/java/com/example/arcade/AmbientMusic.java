package com.example.arcade;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.block.AirHockeyBlock;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.BowlingAlleyBlock;
import com.example.block.DanceMachineBlock;
import com.example.block.HoopShotBlock;
import com.example.block.PrizeWheelBlock;
import com.example.block.RaceCabinetBlock;
import com.example.block.SkeeBallBlock;
import com.example.block.WhackMachineBlock;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Looping ambient music for the arcade machines.
 *
 * Every machine plays its own track, and each machine has a single canonical
 * "primary" block position so the parts of a multiblock never double up or
 * fight over one sound.
 */
public final class AmbientMusic {
	/** the ambient track names; a track's index is its track number */
	public static final String[] TRACKS = {
		"cabinet_classic", "cabinet_neon", "cabinet_creeper", "cabinet_gold", "cabinet_ruby",
		"golden_cabinet", "claw", "skee_ball", "pinball", "plinko", "prize_wheel",
		"stacker", "photo_booth", "hoop_shot", "dance_dash", "air_hockey",
		"silverfish_smash", "pig_rush", "gumball_machine", "ticket_muncher", "change_machine",
		"prize_counter", "garden_defense", "bowling"
	};

	/** beats per minute, parallel to TRACKS */
	public static final int[] TRACK_BPM = {
		140, 112, 118, 128, 152, 104, 132, 168, 170, 116, 124, 146,
		96, 104, 124, 150, 136, 176, 92, 120, 112, 100, 118, 116
	};

	/** game ticks per beat at the given track's tempo; unknown tracks fall
	 *  back to 120 BPM. */
	public static double ticksPerBeat(int track) {
		// 1200 ticks is one minute at 20 ticks per second. For example, 140 BPM gives about 8.57
		// ticks per beat, and the 120 BPM fallback gives exactly 10.
		int bpm = track >= 0 && track < TRACK_BPM.length ? TRACK_BPM[track] : 120;
		return 1200.0 / bpm;
	}

	/** beats per bar, parallel to TRACKS */
	public static final int[] TRACK_METER = {
		4, 4, 4, 4, 4, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 4, 4, 4, 4, 4
	};

	/**
	 * This uses the same bounds fallback as ticksPerBeat: a track number out of range counts 4
	 * beats per bar.
	 */
	public static int meter(int track) {
		return track >= 0 && track < TRACK_METER.length ? TRACK_METER[track] : 4;
	}

	/**
	 * Filled only by register(), in TRACKS order. Before that, or for a name not in TRACKS,
	 * event() returns null.
	 */
	private static final Map<String, class_3414> EVENTS = new LinkedHashMap<>();

	@Nullable
	private static Map<class_2248, String> machines;

	private AmbientMusic() {
	}

	public static void register() {
		for (String track : TRACKS) {
			class_2960 id = class_2960.method_60655("minigamesarcade", "ambient." + track);
			EVENTS.put(track, class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id)));
		}
	}

	@Nullable
	public static class_3414 event(String track) {
		return EVENTS.get(track);
	}

	/**
	 * Built on first call rather than in a static initializer, so the ModBlocks and ModDecor
	 * fields are read only once they are set.
	 */
	private static Map<class_2248, String> machines() {
		Map<class_2248, String> m = machines;
		if (m == null) {
			// built on first use
			m = new IdentityHashMap<>();
			// "cabinet" is not a track name itself; track() turns it into a skin-specific one.
			m.put(ModBlocks.ARCADE_CABINET, "cabinet");
			m.put(ModBlocks.GOLDEN_CABINET, "golden_cabinet");
			m.put(ModBlocks.CLAW_MACHINE, "claw");
			m.put(ModBlocks.SKEE_BALL, "skee_ball");
			m.put(ModBlocks.PINBALL_MACHINE, "pinball");
			m.put(ModBlocks.GARDEN_DEFENSE, "garden_defense");
			m.put(ModBlocks.PLINKO_MACHINE, "plinko");
			m.put(ModBlocks.PRIZE_WHEEL, "prize_wheel");
			m.put(ModBlocks.STACKER_MACHINE, "stacker");
			m.put(ModBlocks.PHOTO_BOOTH, "photo_booth");
			m.put(ModBlocks.HOOP_SHOT, "hoop_shot");
			m.put(ModBlocks.BOWLING_ALLEY, "bowling");
			m.put(ModBlocks.DANCE_DASH, "dance_dash");
			m.put(ModBlocks.AIR_HOCKEY, "air_hockey");
			m.put(ModBlocks.WHACK_MACHINE, "silverfish_smash");
			m.put(ModBlocks.RACE_CABINET, "pig_rush");
			m.put(ModDecor.GUMBALL_MACHINE, "gumball_machine");
			m.put(ModBlocks.TICKET_MUNCHER, "ticket_muncher");
			m.put(ModBlocks.CHANGE_MACHINE, "change_machine");
			m.put(ModBlocks.PRIZE_COUNTER, "prize_counter");
			machines = m;
		}
		return m;
	}

	/** does this block have an ambient track? */
	public static boolean isMachine(class_2680 state) {
		return machines().containsKey(state.method_26204());
	}

	/** the track this machine plays — picked by the active skin for cabinets */
	@Nullable
	public static String track(class_2680 state) {
		String t = machines().get(state.method_26204());
		// A cabinet state without SKIN plays cabinet_classic. Otherwise the name is "cabinet_"
		// plus the SKIN value's name, for example cabinet_neon. That name must be in TRACKS, or
		// event() returns null.
		if ("cabinet".equals(t)) {
			return state.method_28498(ArcadeCabinetBlock.SKIN)
				? "cabinet_" + state.method_11654(ArcadeCabinetBlock.SKIN).method_15434()
				: "cabinet_classic";
		}
		return t;
	}

	/**
	 * The one block position per machine that starts/stops/tracks its music:
	 * multiblock parts point at their master, the upper half of a two-block
	 * machine at its lower half, single blocks at themselves.
	 */
	public static class_2338 primary(class_2680 state, class_2338 pos) {
		// The multiblock types are checked before the generic two-half test below, so their own
		// master logic wins.
		class_2248 block = state.method_26204();
		if (block instanceof AirHockeyBlock) {
			return AirHockeyBlock.masterPos(state, pos);
		}
		if (block instanceof WhackMachineBlock) {
			return WhackMachineBlock.masterPos(state, pos);
		}
		if (block instanceof RaceCabinetBlock) {
			return RaceCabinetBlock.masterPos(state, pos);
		}
		if (block instanceof SkeeBallBlock) {
			return SkeeBallBlock.startPos(state, pos);
		}
		if (block instanceof BowlingAlleyBlock) {
			return BowlingAlleyBlock.startPos(state, pos); // one voice for the whole lane
		}
		if (block instanceof HoopShotBlock) {
			return HoopShotBlock.startPos(state, pos);
		}
		if (block instanceof DanceMachineBlock) {
			return DanceMachineBlock.padPos(state, pos);
		}
		if (block instanceof PrizeWheelBlock) {
			return PrizeWheelBlock.center(state, pos);
		}
		// Only block types not handled above reach here. For these, the upper half defers to the
		// block directly beneath it.
		if (state.method_28498(class_2741.field_12533)
				&& state.method_11654(class_2741.field_12533) == class_2756.field_12609) {
			return pos.method_10074();
		}
		return pos;
	}

	public static boolean isPrimary(class_2680 state, class_2338 pos) {
		// isMachine is checked first, so a non-machine block is never primary even though
		// primary() returns its own position.
		return isMachine(state) && primary(state, pos).equals(pos);
	}

	/** can this machine's music be toggled? every machine but air hockey */
	public static boolean toggleable(class_2680 state) {
		return isMachine(state) && !(state.method_26204() instanceof AirHockeyBlock);
	}

	/** height above the block the music plays from: 1.0 for two-block-tall
	 *  machines, 0.6 otherwise */
	public static double sourceHeight(class_2680 state) {
		// True for either half of a block with the half property, not only the lower one.
		return state.method_28498(class_2741.field_12533) ? 1.0D : 0.6D;
	}
}
