/*
 * Keeps the packed long block positions of muted machines in a hash set, saved through CODEC as
 * the "muted" list and loaded per level with get(). set() is the only writer here that calls
 * method_80 after a change. raw() hands out the live set, while list() returns a copy.
 */
package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4284;

/**
 * The packed block positions of machines whose ambient music is muted, stored
 * in the level's saved data.
 */
public final class AmbientMuteSavedData extends CompatSavedData {
	/**
	 * An absent "muted" field decodes as an empty list, so data without it loads with nothing
	 * muted.
	 */
	public static final Codec<AmbientMuteSavedData> CODEC = RecordCodecBuilder.create(i -> i
		.group(Codec.LONG.listOf().optionalFieldOf("muted", List.of()).forGetter(AmbientMuteSavedData::list))
		.apply(i, AmbientMuteSavedData::new));

	public static final SavedDataType<AmbientMuteSavedData> TYPE = new SavedDataType<>(
		class_2960.method_60655("minigamesarcade", "arcade_ambient_muted"),
		AmbientMuteSavedData::new, CODEC, class_4284.field_45083);

	private final LongOpenHashSet muted = new LongOpenHashSet();

	public AmbientMuteSavedData() {
	}

	public AmbientMuteSavedData(List<Long> muted) {
		// Duplicate entries in a loaded list collapse into one.
		this.muted.addAll(muted);
	}

	public static AmbientMuteSavedData get(class_3218 level) {
		return CompatSavedData.get(level.method_17983(), TYPE);
	}

	public List<Long> list() {
		return new ArrayList<>(muted);
	}

	public LongOpenHashSet raw() {
		return muted;
	}

	public boolean isMuted(long pos) {
		return muted.contains(pos);
	}

	/** Muting is refused once 4096 positions are muted.
	 * @return whether the set actually changed */
	public boolean set(long pos, boolean mute) {
		// Muting adds only while fewer than 4096 entries are stored and only if the position is
		// new, and unmuting removes only if present: with 4096 stored, muting another position
		// returns false and changes nothing.
		boolean changed = mute
			? muted.size() < 4096 && muted.add(pos)
			: muted.remove(pos);
		if (changed) {
			method_80();
		}
		return changed;
	}
}
