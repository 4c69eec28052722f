/*
 * Drives PinballTable directly, with no game world: it steps the simulation with advance and
 * places balls by hand. The helper until clears the events list before each step, and the tests
 * check the events and public fields the table exposes. Each test builds its own table, so no
 * state carries between tests.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.arcade.PinballRules;
import com.example.client.PinballTable.Ball;
import com.example.client.PinballTable.Event;
import com.example.client.PinballTable.EventType;

import org.junit.jupiter.api.Test;

class PinballTableTest {
    /** Runs the table until an event of this type (at most 10 s) and returns it, or null. */
    private static Event until(PinballTable t, EventType type) {
        // 600 steps of 12/720 s, which is 1/60 s each, give the 10 s limit.
        for (int i = 0; i < 600; i++) {
            // Clearing first means only events from this one step are checked, so an old event
            // cannot match a second time.
            t.events.clear();
            t.advance(12 / 720f);
            for (Event e : t.events) {
                if (e.type() == type) return e;
            }
        }
        return null;
    }

    /** Puts the first free ball at (x, y) moving up or down the table. */
    private static void put(PinballTable t, float x, float y, float vy) {
        while (t.balls.stream().noneMatch(b -> b.transit == 0)) t.advance(1 / 720f);
        // A ball counts as free only when its transit is 0; the loop above steps in 1/720 s slices
        // until one is free.
        Ball b = t.balls.stream().filter(c -> c.transit == 0).findFirst().orElseThrow();
        b.x = x;
        b.y = y;
        // Horizontal speed is zeroed so the ball moves straight along y; a positive vy moves it
        // down the table.
        b.vx = 0;
        b.vy = vy;
    }

    @Test
    void drainedBallsCountTheirBonusServeTheNextBallAndEndTheGameAfterThree() {
        PinballTable t = new PinballTable();
        // Holding the plunger for 0.5 s and then releasing it serves the first ball.
        t.setPlunger(true);
        t.advance(0.5f);
        t.setPlunger(false);
        put(t, 101, 398, 300);
        // The first drain comes while the ball save is active, so SAVED fires and the ball count
        // stays at 1.
        assertNotNull(until(t, EventType.SAVED), "a ball lost in the ball save comes back");
        assertEquals(1, t.ball);
        for (int n = 1; n <= 3; n++) {
            put(t, 101, 398, 300);
            assertNotNull(until(t, EventType.DRAIN));
            assertNotNull(until(t, EventType.BONUS_LINE));
            // The test requires the first entry of the newest bonus line to be 7.
            assertEquals(7, t.bonusLines.get(t.bonusLines.size() - 1)[0]);
            Event next = until(t, n < 3 ? EventType.NEW_BALL : EventType.GAME_OVER);
            assertNotNull(next);
            // NEW_BALL carries the number of the next ball, and on the third drain GAME_OVER
            // carries the final score.
            assertEquals(n < 3 ? n + 1 : t.score, next.value());
        }
        assertTrue(t.gameOver);
        assertEquals(3, t.ball);
    }

    @Test
    void aBallCradledOnARaisedFlipperIsSentUpTheTable() {
        PinballTable t = new PinballTable();
        // Passing true as the first argument selects the left flipper, just as s == 0 does in the
        // last test.
        t.setFlipper(true, true);
        put(t, 80, 330, 0);
        // Clearing waitingPlunge lets the table run physics without a plunge.
        t.waitingPlunge = false;
        t.advance(1.5f);
        Ball b = t.balls.get(0);
        // After 1.5 s the ball must rest in the flipper's cradle: almost still and between y 330
        // and 356.
        assertTrue(Math.abs(b.vx) + Math.abs(b.vy) < 20 && b.y > 330 && b.y < 356, "cradled: " + b.x + "," + b.y);
        t.setFlipper(true, false);
        t.advance(0.4f);
        // Lowering the flipper for 0.4 s and raising it again makes the flip; within the next
        // second the ball must climb above y 240.
        t.setFlipper(true, true);
        float top = b.y;
        for (int i = 0; i < 60; i++) {
            t.advance(1 / 60f);
            top = Math.min(top, b.y);
        }
        assertTrue(top < 240, "reached y " + top);
    }

    @Test
    void twoPortalLocksStartMultiballWhoseShotsPayJackpotsThenTheSuperJackpot() {
        PinballTable t = new PinballTable();
        // Two lit locks let two shots up at x 38 lock balls and start multiball.
        t.lockLit = 2;
        put(t, 38, 205, -300);
        assertNotNull(until(t, EventType.LOCK));
        assertTrue(t.waitingPlunge && t.balls.size() == 1 && t.locked == 1, "a new ball is served");
        put(t, 38, 205, -300);
        assertNotNull(until(t, EventType.MULTIBALL));
        assertTrue(t.multiball() && t.balls.size() == 3 && (t.flags() & 0x01) != 0);

        long before = t.score;
        // A shot at x 164 collects the jackpot lit at index 1, which then goes dark.
        put(t, 164, 205, -300);
        Event jackpot = until(t, EventType.JACKPOT);
        assertNotNull(jackpot);
        assertEquals(150_000, jackpot.value());
        assertTrue(t.score - before >= 150_000 && t.jackpots == 1 && !t.jackpotLit[1]);
        put(t, 38, 205, -300);
        assertNotNull(until(t, EventType.SUPER_LIT));
        put(t, 38, 205, -300);
        // The super jackpot is worth three times the 150,000 jackpot, and it leaves flag 0x02 set.
        assertEquals(450_000, until(t, EventType.SUPER_JACKPOT).value());
        assertTrue(t.jackpots == 3 && (t.flags() & 0x02) != 0 && !t.superLit());
    }

    @Test
    void aFlippedGameStaysWithinWhatTheServerAccepts() {
        PinballTable t = new PinballTable();
        // Times of the last press per flipper; -1 allows an immediate first press.
        float[] pressed = {-1, -1};
        while (!t.gameOver && t.time < 600) {
            if (t.waitingPlunge) {
                t.setPlunger(true);
                t.advance(0.3f);
                t.setPlunger(false);
            }
            for (int s = 0; s < 2; s++) {
                PinballTable.Flipper f = s == 0 ? t.left : t.right;
                // A ball counts as near when it is falling faster than 20 and lies within 36 units
                // along the flipper and about 23 units of its pivot height.
                boolean near = t.balls.stream().anyMatch(b -> b.transit == 0 && b.vy > 20
                        && (b.x - f.px) * f.side > 0 && (b.x - f.px) * f.side < 36 && Math.abs(b.y - f.py + 7) < 23);
                // Presses are at least 0.3 s apart, and each press is released after 0.15 s.
                if (near && !f.held && t.time - pressed[s] > 0.3f) {
                    t.setFlipper(s == 0, true);
                    pressed[s] = t.time;
                } else if (f.held && t.time - pressed[s] > 0.15f) {
                    t.setFlipper(s == 0, false);
                }
            }
            t.advance(12 / 720f);
            t.events.clear();
            // Time is passed in milliseconds, and the check runs after every 1/60 s step, not only
            // at the end.
            assertTrue(PinballRules.plausible((int) t.score, t.jackpots, t.flags(), (long) (t.time * 1000)),
                    t.score + " at " + t.time);
        }
        assertTrue(t.score > 50_000);
    }
}
