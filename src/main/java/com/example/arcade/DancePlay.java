package com.example.arcade;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One Dance Dash run on the client: matches presses to notes and marks late notes missed. The tally
 * takes each note's result in chart order, exactly as {@link DanceRules#replay} does on the server.
 */
public final class DancePlay {
    /** A press that hit a note: its judgement and offset in ms (negative = early). */
    public record Hit(DanceRules.Judge judge, int offset) {}

    public final DanceRules.Tally tally;
    private final List<DanceChart.Note> notes;
    private final int[] results;
    /** First note without a result; every note before it is counted in the tally. */
    private int first;
    private int last = -1;

    public DancePlay(DanceChart.Chart chart) {
        this.notes = chart.notes();
        this.tally = new DanceRules.Tally(notes.size(), chart.difficulty());
        this.results = new int[notes.size()];
        Arrays.fill(results, Integer.MAX_VALUE);
    }

    /** A step in a lane: hits the earliest open note of that lane within the good window, else null. */
    public @Nullable Hit press(int lane, double judgeMs) {
        for (int i = first; i < notes.size() && notes.get(i).timeMs() <= judgeMs + DanceRules.GOOD_MS; i++) {
            DanceChart.Note n = notes.get(i);
            if (results[i] == Integer.MAX_VALUE && n.lane() == lane && judgeMs - n.timeMs() <= DanceRules.GOOD_MS) {
                int offset = (int) Math.round(judgeMs - n.timeMs());
                set(i, offset);
                return new Hit(DanceRules.judge(offset), offset);
            }
        }
        return null;
    }

    /** Marks every open note past the late end of the window as missed; returns how many. */
    public int update(double judgeMs) {
        int missed = 0;
        for (int i = first; i < notes.size() && judgeMs - notes.get(i).timeMs() > DanceRules.GOOD_MS; i++) {
            if (results[i] == Integer.MAX_VALUE) {
                set(i, DanceRules.MISSED);
                missed++;
            }
        }
        return missed;
    }

    private void set(int i, int result) {
        results[i] = result;
        last = Math.max(last, i);
        while (first < results.length && results[first] != Integer.MAX_VALUE) {
            tally.add(results[first++]);
        }
    }

    public boolean finished() {
        return first == results.length;
    }

    /** Integer.MAX_VALUE while open, 9999 when missed, else the offset in ms. */
    public int result(int i) {
        return results[i];
    }

    /** The results in chart order up to the last judged note, open ones inside as misses. */
    public int[] submission() {
        int[] out = Arrays.copyOf(results, last + 1);
        for (int i = 0; i < out.length; i++) {
            out[i] = out[i] == Integer.MAX_VALUE ? DanceRules.MISSED : out[i];
        }
        return out;
    }
}
