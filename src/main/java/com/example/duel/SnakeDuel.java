/*
 * Runs a two-player snake match on a 30 by 20 grid. Each cell is stored as one int, and the match
 * state lives in per-side arrays indexed by side 0 or 1. input queues turns, and step advances
 * both snakes together every third tick, resolving eating, tail removal and collisions in a fixed
 * order before setting result. encode writes the whole state in a fixed order, so a reader must
 * use the same order.
 */
package com.example.duel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_5321;

/** Two snakes, one screen. Hitting a wall or a snake loses; if both crash on the same move the
 *  longer snake wins. Eat to grow. */
public final class SnakeDuel extends DuelMatch {
    /**
     * The board has 600 cells, numbered 0..599 by cell(); for example x=5, y=7 gives 7*30+5 = 215.
     */
    private static final int COLS = 30, ROWS = 20;
    /**
     * Indexed by direction, so the opposite of direction d is always (d + 2) % 4.
     */
    private static final int[] DX = {0, 1, 0, -1}, DY = {-1, 0, 1, 0}; // 0 up, 1 right, 2 down, 3 left

    private final Random random;
    /** Segments front → back, encoded as {@code y * COLS + x}. */
    private final Deque<Integer>[] bodies = new ArrayDeque[] {new ArrayDeque<>(), new ArrayDeque<>()};
    /**
     * Side 0 starts moving right and side 1 starts moving left, toward each other.
     */
    private final int[] dir = {1, 3};
    /** Queued turns, applied one per move. */
    private final Deque<Integer>[] queued = new ArrayDeque[] {new ArrayDeque<>(), new ArrayDeque<>()};
    private final boolean[] alive = {true, true};
    /** Segments still owed from recent food — one is served per move. */
    private final int[] grow = new int[2];
    /**
     * Cells holding a pellet; the code tops this up to three after construction and after every
     * move.
     */
    private final List<Integer> food = new ArrayList<>();
    /**
     * Stays RUNNING until a crash or the tick limit, then holds the winning side (0 or 1) or DRAW.
     */
    private int result = RUNNING;
    private boolean timedOut;

    /**
     * With midY = 10, side 0 fills x=5,4,3,2 on row 7 with its head at x=5. Side 1 fills x=24..27
     * on row 12 with its head at x=24. Both start four long.
     */
    public SnakeDuel(int id, class_5321<class_1937> dimension, class_2338 cabinet, long seed) {
        super(id, "snake_duel", dimension, cabinet, seed);
        this.random = new Random(seed);
        int midY = ROWS / 2;
        for (int i = 0; i < 4; i++) {
            bodies[0].addLast(cell(5 - i, midY - 3));
            bodies[1].addLast(cell(COLS - 6 + i, midY + 2));
        }
        // The loop repeats until three pellets are placed, because spawnFood can return without
        // adding one.
        while (food.size() < 3) {
            spawnFood();
        }
    }

    private static int cell(int x, int y) {
        return y * COLS + x;
    }

    private boolean occupied(int c) {
        // This is a linear scan of both bodies and the food list, so its cost grows with snake
        // length.
        return bodies[0].contains(c) || bodies[1].contains(c) || food.contains(c);
    }

    private void spawnFood() {
        // The code samples up to 200 random cells and keeps the first free one. If every sample is
        // taken, nothing is added on this call.
        for (int tries = 0; tries < 200; tries++) {
            int c = random.nextInt(COLS * ROWS);
            if (!occupied(c)) {
                food.add(c);
                return;
            }
        }
    }

    @Override
    public void input(int side, int action, int value) {
        // Maps action codes to directions: 0 to up, 1 to down, 2 to left and 3 to right. Any other
        // action is ignored.
        int d = switch (action) {
            case 0 -> 0;
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 1;
            default -> -1;
        };
        // Each side can hold at most two pending turns; further presses are dropped.
        if (d < 0 || queued[side].size() >= 2) {
            return;
        }
        // The check is made against the last queued turn, not the current direction. So while
        // moving right, up then left is accepted, even though left alone would be a reversal.
        int last = queued[side].isEmpty() ? dir[side] : queued[side].peekLast();
        // Repeats and reversals are ignored.
        if (d != last && d != (last + 2) % 4) {
            queued[side].addLast(d);
        }
    }

    @Override
    public void step() {
        // The tick counter keeps running after the match ends, but nothing else changes.
        ticks++;
        if (result != RUNNING) {
            return;
        }
        // At tick 3600 the match ends and the longer snake wins.
        if (ticks >= 3600) {
            timedOut = true;
            result = byLength();
            return;
        }
        // Snakes move only on ticks divisible by 3, so the limit allows 1200 moves.
        if (ticks % 3 != 0) {
            return;
        }
        // Resolve both moves from the same snapshot, then collide together; a head-on crash
        // kills both and is decided by length.
        int[] next = new int[2];
        boolean[] outside = new boolean[2];
        for (int s = 0; s < 2; s++) {
            if (!queued[s].isEmpty()) {
                dir[s] = queued[s].pollFirst();
            }
            int head = bodies[s].peekFirst();
            int x = head % COLS + DX[dir[s]];
            int y = head / COLS + DY[dir[s]];
            outside[s] = x < 0 || y < 0 || x >= COLS || y >= ROWS;
            // A head that would leave the grid is given -1, a value no cell uses.
            next[s] = outside[s] ? -1 : cell(x, y);
        }
        boolean[] eats = new boolean[2];
        for (int s = 0; s < 2; s++) {
            // Both sides are tested before any pellet is removed, so two heads entering the same
            // pellet both count it.
            eats[s] = !outside[s] && food.contains(next[s]);
        }
        for (int s = 0; s < 2; s++) {
            if (eats[s]) {
                grow[s]++;
                food.remove(Integer.valueOf(next[s]));
            }
        }
        // Serve growth one segment per move.
        for (int s = 0; s < 2; s++) {
            if (grow[s] > 0) {
                grow[s]--;
            } else {
                bodies[s].pollLast();
            }
        }
        boolean[] dies = new boolean[2];
        for (int s = 0; s < 2; s++) {
            int other = 1 - s;
            // A side dies if it hits a wall or any remaining segment, if both heads target one
            // cell, or if the two heads swap cells in one move.
            dies[s] = outside[s] || bodies[s].contains(next[s]) || bodies[other].contains(next[s])
                    || next[s] == next[other]
                    || (next[s] == bodies[other].peekFirst() && next[other] == bodies[s].peekFirst());
        }
        for (int s = 0; s < 2; s++) {
            // Only survivors gain a new head, so a dead snake keeps its old head cell.
            if (!dies[s]) {
                bodies[s].addFirst(next[s]);
            }
        }
        while (food.size() < 3) {
            spawnFood();
        }
        if (dies[0] || dies[1]) {
            alive[0] = !dies[0];
            alive[1] = !dies[1];
            // If only side 0 died, side 1 wins, and the reverse also holds. A double crash is
            // decided by length.
            result = dies[0] && dies[1] ? byLength() : (dies[0] ? 1 : 0);
        }
    }

    private int byLength() {
        int a = bodies[0].size(), b = bodies[1].size();
        // Equal lengths give DRAW; for example 6 against 4 gives side 0.
        return a == b ? DRAW : (a > b ? 0 : 1);
    }

    @Override
    public int result() {
        return result;
    }

    @Override
    public boolean timedOut() {
        return timedOut;
    }

    @Override
    public int score(int side) {
        // The score is simply the current length.
        return bodies[side].size();
    }

    @Override
    public byte[] encode() {
        // The code writes the grid size, tick count, food count and food cells. Then, for each
        // side in turn, it writes the alive flag, direction, length and segments from head to
        // tail.
        DuelBuf buf = new DuelBuf().b(COLS).b(ROWS).i(ticks).b(food.size());
        for (int f : food) {
            buf.s(f);
        }
        for (int s = 0; s < 2; s++) {
            buf.b(alive[s] ? 1 : 0).b(dir[s]).s(bodies[s].size());
            for (int c : bodies[s]) {
                buf.s(c);
            }
        }
        return buf.bytes();
    }
}
