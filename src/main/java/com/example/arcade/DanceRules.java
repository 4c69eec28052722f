package com.example.arcade;

import java.util.Arrays;

/**
 * Dance Dash judging and scoring, shared by the client's live run and the server's replay of the
 * submitted per-note offsets, so both reach the same tally.
 */
public final class DanceRules {
    /** Ordinals match the client's judge keys and colours. */
    public enum Judge { PERFECT, GREAT, GOOD, MISS }

    /** Timing windows in ms either side of a note; a result of {@link #MISSED} is a missed note. */
    public static final int PERFECT_MS = 35, GREAT_MS = 80, GOOD_MS = 135, MISSED = 9999;
    private static final int[] GRADE_MIN = {990_000, 950_000, 880_000, 780_000};
    private static final int[] DRAIN = {40, 60, 80};

    private DanceRules() {
    }

    /** Life (0..1000), judge counts and combo of one run; judged notes are added in chart order. */
    public static final class Tally {
        public int life = 500, perfect, great, good, miss, combo, maxCombo;
        public boolean failed;
        private final int notes, drain;

        public Tally(int notes, DanceChart.Difficulty d) {
            this.notes = notes;
            this.drain = DRAIN[d.ordinal()];
        }

        /** Counts one note's result (offset in ms, or MISSED); nothing changes once the run failed. */
        public void add(int result) {
            if (failed) {
                return;
            }
            Judge j = judge(result);
            switch (j) {
                case PERFECT -> perfect++;
                case GREAT -> great++;
                case GOOD -> good++;
                case MISS -> miss++;
            }
            combo = j == Judge.MISS ? 0 : combo + 1;
            maxCombo = Math.max(maxCombo, combo);
            life = Math.min(1000, life + (j == Judge.PERFECT ? 10 : j == Judge.GREAT ? 5 : j == Judge.MISS ? -drain : 0));
            if (life <= 0) {
                life = 0;
                failed = true;
            }
        }

        /** 0..1 000 000: a perfect is worth a full share of the chart, a great 60%, a good 20%. */
        public int score() {
            return notes == 0 ? 0 : (int) ((perfect * 10L + great * 6L + good * 2L) * 100_000L / notes);
        }

        public boolean fullCombo() {
            return !failed && miss == 0 && perfect + great + good == notes;
        }

        public boolean allPerfect() {
            return fullCombo() && great == 0 && good == 0;
        }

        /** -1 failed, else 0 (best) .. 4 by score. */
        public int gradeIndex() {
            if (failed) {
                return -1;
            }
            int g = 0;
            while (g < GRADE_MIN.length && score() < GRADE_MIN[g]) {
                g++;
            }
            return g;
        }

        public boolean cleared() {
            return !failed;
        }
    }

    public record Verdict(boolean valid, String reason, Tally tally) {}

    /** The judgement for an offset in ms; anything outside the good window is a miss. */
    public static Judge judge(int offset) {
        return offset >= -PERFECT_MS && offset <= PERFECT_MS ? Judge.PERFECT
                : offset >= -GREAT_MS && offset <= GREAT_MS ? Judge.GREAT
                : offset >= -GOOD_MS && offset <= GOOD_MS ? Judge.GOOD : Judge.MISS;
    }

    /** Rebuilds the tally from a submission; invalid when it is longer than the chart, holds offsets no
     * press could give, or stops before the end without a fail. */
    public static Verdict replay(DanceChart.Chart c, DanceChart.Difficulty d, int[] results) {
        Tally t = new Tally(c.size(), d);
        if (results.length > c.size()) {
            return new Verdict(false, "too many results (" + results.length + " for " + c.size() + " notes)", t);
        }
        for (int r : results) {
            if (r != MISSED && judge(r) == Judge.MISS) {
                return new Verdict(false, "offset " + r + " ms outside the window", t);
            }
            t.add(r);
        }
        if (!t.failed && results.length < c.size()) {
            return new Verdict(false, "ended at note " + results.length + " of " + c.size() + " without failing", t);
        }
        return new Verdict(true, "", t);
    }

    public static int hits(int[] results) {
        return (int) Arrays.stream(results).filter(r -> r != MISSED).count();
    }

    /** Earliest a run of n judged notes can be submitted after the start: lead-in, the last note hit as
     * early as allowed with the largest calibration offset, and some slack. */
    public static long minElapsedMs(DanceChart.Chart c, int n) {
        int k = Math.min(n, c.size());
        return k == 0 ? 0L : (long) (3000 + c.notes().get(k - 1).timeMs() - GOOD_MS - 400 - 250);
    }

    /** Latest a run can be submitted: lead-in, the whole song and a grace period. */
    public static long maxElapsedMs(DanceChart.Song s) {
        return (long) (3000 + s.lengthMs() + 10_000);
    }

    /** At least 16 hits, four in five of them with the very same offset: a bot, not a dancer. */
    public static boolean uniformTiming(int[] results) {
        int[] hits = Arrays.stream(results).filter(r -> r != MISSED).sorted().toArray();
        int best = 0;
        for (int i = 0, run = 0; i < hits.length; i++) {
            run = i > 0 && hits[i] == hits[i - 1] ? run + 1 : 1;
            best = Math.max(best, run);
        }
        return hits.length >= 16 && best * 5 >= hits.length * 4;
    }

    /** The grade's label (ArcadeEconomy.DDR_GRADES), "F" for a failed run. */
    public static String grade(int gradeIndex) {
        return gradeIndex < 0 ? "F" : ArcadeEconomy.DDR_GRADES[Math.min(gradeIndex, ArcadeEconomy.DDR_GRADES.length - 1)];
    }
}
