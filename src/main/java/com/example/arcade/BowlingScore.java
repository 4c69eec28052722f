package com.example.arcade;

import java.util.Arrays;

/** Ten-pin score sheet: ten frames, strike and spare bonuses, up to three balls in the tenth. */
public final class BowlingScore {
    /**
     * Sized for the longest game: nine frames of two balls plus three in the tenth is 21. roll()
     * stops at game over, so count never passes 21.
     */
    private int[] rolls = new int[21];
    private int count;

    public BowlingScore() {
    }

    /** Rebuilds a sheet from synced rolls; impossible pin counts are clamped, extra rolls dropped. */
    public BowlingScore(int[] rolls) {
        // Rolls stop at game over, so rolls past the tenth frame are dropped. Each roll goes
        // through roll(), so it is clamped to the pins standing.
        for (int r : rolls) {
            if (over()) {
                break;
            }
            roll(r);
        }
    }

    public void roll(int pins) {
        if (!over()) {
            // Clamped to 0..standing(). With 7 pins standing, a roll of 9 records 7, and a
            // negative roll records 0.
            int knocked = Math.max(0, Math.min(standing(), pins));
            rolls[count++] = knocked;
        }
    }

    public int[] rolls() {
        // Copy trimmed to the thrown rolls; the zero-filled tail is not exposed.
        return Arrays.copyOf(rolls, count);
    }

    public int rollCount() {
        return count;
    }

    // ── Frame walk ──

    /** Index of the first roll of each frame (11 entries; [10] = rolls used by the ten frames). */
    private int[] starts() {
        int[] st = new int[11];
        int i = 0;
        for (int f = 0; f < 10; f++) {
            st[f] = i;
            // A strike in frames 1-9 uses one roll and any other frame uses two. The tenth always
            // reserves three slots. Unthrown slots read as 0, so frames not yet played are laid
            // out as two-ball frames.
            i += f == 9 ? 3 : rolls[i] == 10 ? 1 : 2;
        }
        st[10] = i;
        return st;
    }

    /** {frame, ball} of the next roll; {10, 0} once the game is over. */
    public int[] position() {
        int i = 0;
        for (int f = 0; f < 9; f++) {
            if (count <= i) {
                return new int[] {f, 0};
            }
            // First ball thrown and not a strike, so this frame's second ball is next.
            if (rolls[i] != 10 && count == i + 1) {
                return new int[] {f, 1};
            }
            i += rolls[i] == 10 ? 1 : 2;
        }
        // Balls already thrown in the tenth, 0..2 while the game is running.
        int ball = count - i;
        return over() ? new int[] {10, 0} : new int[] {9, ball};
    }

    public boolean over() {
        int[] p = tenth();
        // The tenth ends after three balls, or after two when they leave pins standing. For
        // example 3 then 4 ends the game, while 3 then 7 earns a third ball.
        return p != null && (p[0] == 3 || p[0] == 2 && p[1] + p[2] < 10);
    }

    /** {balls thrown in the tenth, ball 1, ball 2}, or null before the tenth. */
    private int[] tenth() {
        int i = 0;
        for (int f = 0; f < 9; f++) {
            if (count <= i || rolls[i] != 10 && count == i + 1) {
                return null;
            }
            i += rolls[i] == 10 ? 1 : 2;
        }
        // rolls[i + 1] may be unthrown and read as 0. i is at most 18 here, so the index stays in
        // range.
        return new int[] {count - i, rolls[i], rolls[i + 1]};
    }

    /** Pins standing for the next ball. */
    private int standing() {
        int[] p = position();
        if (p[0] >= 10 || p[1] == 0) {
            return 10;
        }
        // First ball of the current frame: one roll back on ball 1, two rolls back on ball 2 of
        // the tenth.
        int first = rolls[count - p[1]];
        if (p[0] < 9 || p[1] == 1) {
            // After a strike on the tenth's first ball the rack is reset. Otherwise what remains
            // is 10 minus the first ball, e.g. 3 down leaves 7.
            return first == 10 ? 10 : 10 - first;
        }
        int second = rolls[count - 1];
        // Third ball of the tenth. After strike then 4, only 6 stand. After two strikes or a spare
        // the rack is full. An open tenth never reaches this point.
        return first == 10 && second != 10 ? 10 - second : 10;
    }

    /** Whether the next ball starts with a full rack of ten pins. */
    public boolean freshRackNext() {
        return !over() && standing() == 10;
    }

    // ── Totals ──

    /** Cumulative score per frame; -1 while the frame is unplayed or waits for bonus balls. */
    public int[] frameTotals() {
        int[] st = starts(), out = new int[10];
        int sum = 0;
        for (int f = 0; f < 10; f++) {
            int i = st[f];
            // A strike or spare is scored over three rolls from the frame start (the frame plus
            // its bonus balls). An open frame is scored over two rolls. The tenth takes three
            // rolls only when its first two mark.
            int need = f == 9 ? (count - i >= 2 && rolls[i] + rolls[i + 1] >= 10 ? 3 : 2)
                    : rolls[i] == 10 || rolls[i] + rolls[i + 1] == 10 ? 3 : 2;
            // The first frame that can't be scored yet marks itself and every later frame -1,
            // because the totals are cumulative.
            if (i + need > count) {
                Arrays.fill(out, f, 10, -1);
                return out;
            }
            for (int k = 0; k < need; k++) {
                sum += rolls[i + k];
            }
            out[f] = sum;
        }
        return out;
    }

    public int total() {
        int[] t = frameTotals();
        // Stays 0 until the tenth frame is fully scored.
        return Math.max(0, t[9]);
    }

    /** The score if the game stopped now: every roll plus the bonus balls already thrown. */
    public int runningTotal() {
        int[] st = starts();
        int sum = 0;
        // Stops at the first frame with no rolls.
        for (int f = 0; f < 10 && st[f] < count; f++) {
            int i = st[f];
            // The spare test needs the second ball thrown. The tenth has no bonus, only its own up
            // to three balls.
            boolean mark = f < 9 && (rolls[i] == 10 || i + 1 < count && rolls[i] + rolls[i + 1] == 10);
            // Bonus balls count only once thrown. For strike then 3: frame 1 gives 10 + 3 = 13,
            // frame 2 gives 3, total 16.
            int end = Math.min(count, f == 9 ? i + 3 : i + (mark ? 3 : 2));
            for (int k = i; k < end; k++) {
                sum += rolls[k];
            }
        }
        return sum;
    }

    /** Whether roll i was thrown at a full rack and took all ten. */
    private boolean strikeAt(int i) {
        if (rolls[i] != 10) {
            return false;
        }
        // Replays the rolls before i to learn which ball of its frame roll i was.
        int b = new BowlingScore(Arrays.copyOf(rolls, i)).position()[1];
        // Ball 0 faces a full rack. A ball right after a ten (only possible in the tenth) does
        // too, and so does ball 2 after a spare. A ten on the second ball of a spare is not a
        // strike.
        return b == 0 || rolls[i - 1] == 10 || b == 2 && rolls[i - 2] != 10 && rolls[i - 2] + rolls[i - 1] == 10;
    }

    public int strikes() {
        int n = 0;
        for (int i = 0; i < count; i++) {
            n += strikeAt(i) ? 1 : 0;
        }
        return n;
    }

    /** Strikes in a row ending with the latest roll. */
    public int currentStrikeRun() {
        int n = 0;
        // Walks back from the latest roll and stops at the first roll that is not a strike.
        for (int i = count - 1; i >= 0 && strikeAt(i); i--) {
            n++;
        }
        return n;
    }

    /** Sheet marks per frame box: "X", "/", "-", "1".."9", or "" when not rolled. */
    public String[][] marks() {
        String[][] m = new String[10][];
        int[] st = starts();
        for (int f = 0; f < 10; f++) {
            m[f] = new String[f == 9 ? 3 : 2];
            Arrays.fill(m[f], "");
            int i = st[f];
            if (f < 9 && i < count && rolls[i] == 10) {
                // A strike in frames 1-9 is drawn in the second box, and the first box is left
                // empty.
                m[f][1] = "X";
                continue;
            }
            // Unthrown balls keep "".
            for (int b = 0; b < m[f].length && i + b < count; b++) {
                int r = rolls[i + b];
                // In the tenth, a ball after an X or a / faces a fresh rack.
                boolean fresh = b == 0 || f == 9 && ("X".equals(m[f][b - 1]) || "/".equals(m[f][b - 1]));
                // "/" when the ball clears what the previous ball left, e.g. X, 3, 7 in the tenth
                // draws X 3 /.
                m[f][b] = fresh && r == 10 ? "X" : !fresh && r + rolls[i + b - 1] == 10 ? "/" : r == 0 ? "-" : String.valueOf(r);
            }
        }
        return m;
    }
}
