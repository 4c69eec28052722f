/*
 * Keeps one best time, holder name and input recording per race track, all indexed by track
 * number, and saves each track under its own numbered keys. Every public accessor and setRecord
 * pass the index through clamp first, so an out-of-range track reads or overwrites the first or
 * last track instead of throwing. Recordings are cloned going in and coming out, so callers never
 * hold the stored arrays.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.RaceSim;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.Base64;

import net.minecraft.class_2338;
import net.minecraft.class_2680;

/**
 * Per-track best times for the race cabinet, each with the record holder's name and the
 * recorded inputs of that run for a ghost. Saved with the block.
 */
public class RaceCabinetBlockEntity extends CompatBlockEntity {

    /**
     * The three arrays run in parallel: index t in each belongs to the same track. The constructor
     * fills names and ghosts so no getter returns null, and times start at 0.
     */
    private final String[] names = new String[RaceSim.TRACKS.length];
    private final int[] times = new int[RaceSim.TRACKS.length];
    private final byte[][] ghosts = new byte[RaceSim.TRACKS.length][];

    public RaceCabinetBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.RACE_CABINET, pos, state);
        for (int t = 0; t < RaceSim.TRACKS.length; t++) {
            names[t] = "";
            ghosts[t] = new byte[0];
        }
    }

    /**
     * Pins the index into 0..TRACKS.length-1; with three tracks, -2 gives 0, 1 gives 1 and 7 gives
     * 2.
     */
    private static int clamp(int track) {
        return Math.max(0, Math.min(RaceSim.TRACKS.length - 1, track));
    }

    public String recordName(int track) {
        return names[clamp(track)];
    }

    public int recordCs(int track) {
        return times[clamp(track)];
    }

    public byte[] ghost(int track) {
        return ghosts[clamp(track)].clone();
    }

    /**
     * No comparison with the stored time is made here, so the caller decides whether cs is a new
     * best. inputs must be non-null. A recording longer than MAX_TICKS bytes becomes empty while
     * name and time are still stored.
     */
    public void setRecord(int track, String name, int cs, byte[] inputs) {
        track = clamp(track);
        names[track] = name;
        times[track] = cs;
        //Oversized input recordings are dropped rather than stored
        ghosts[track] = inputs.length <= RaceSim.MAX_TICKS ? inputs.clone() : new byte[0];
        method_5431();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to an empty name and time 0. Text that is not valid Base64 gives
        // an empty recording instead of failing the load. Decoded recordings over MAX_TICKS are
        // dropped, the same limit setRecord applies.
        for (int t = 0; t < RaceSim.TRACKS.length; t++) {
            names[t] = input.getStringOr("name_" + t, "");
            times[t] = input.getIntOr("time_" + t, 0);
            byte[] g;
            try {
                g = Base64.getDecoder().decode(input.getStringOr("ghost_" + t, ""));
            } catch (IllegalArgumentException e) {
                g = new byte[0];
            }
            ghosts[t] = g.length <= RaceSim.MAX_TICKS ? g : new byte[0];
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        for (int t = 0; t < RaceSim.TRACKS.length; t++) {
            output.putString("name_" + t, names[t]);
            output.putInt("time_" + t, times[t]);
            // Saved as Base64 text, the form loadAdditional decodes.
            output.putString("ghost_" + t, Base64.getEncoder().encodeToString(ghosts[t]));
        }
    }
}
