package net.minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's JukeboxManager (class_9794): plays one song at a block position and counts its ticks.
 * Starting plays the song's sound in the record category; stopping sends world event 1011.
 */
public class class_9794 {
    private final Runnable changeNotifier;
    private final class_2338 pos;
    @Nullable
    private class_6880<class_9793> song;
    private long ticksSinceSongStarted;

    public class_9794(Runnable changeNotifier, class_2338 pos) {
        this.changeNotifier = changeNotifier;
        this.pos = pos;
    }

    public boolean method_60754() {
        return song != null;
    }

    public long method_60761() {
        return ticksSinceSongStarted;
    }

    /** Resumes a song part-way through (after loading); a finished song is not taken. */
    public void method_60758(class_6880<class_9793> song, long ticksPlaying) {
        if (!song.comp_349().shouldStopPlaying(ticksPlaying)) {
            this.song = song;
            this.ticksSinceSongStarted = ticksPlaying;
        }
    }

    public void method_60757(class_1936 world, class_6880<class_9793> song) {
        this.song = song;
        this.ticksSinceSongStarted = 0;
        world.method_8396(null, pos, song.comp_349().soundEvent(), class_3419.field_15247, 4.0F, 1.0F);
        changeNotifier.run();
    }

    public void method_60755(class_1936 world, @Nullable class_2680 state) {
        if (song != null) {
            song = null;
            ticksSinceSongStarted = 0;
            world.method_8444(null, 1011, pos, 0);
            changeNotifier.run();
        }
    }

    /** One tick of playing: the song stops by itself once it is over. */
    public void method_60760(class_1936 world, @Nullable class_2680 state) {
        if (song == null) {
            return;
        }
        if (song.comp_349().shouldStopPlaying(ticksSinceSongStarted)) {
            method_60755(world, state);
        } else {
            ticksSinceSongStarted++;
        }
    }
}
