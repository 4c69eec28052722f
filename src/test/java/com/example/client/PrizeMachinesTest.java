/*
 * Each test starts one machine through the inherited console g, then reads client-side game state
 * through TestGame.get and TestGame.screen to decide its inputs, such as how long to hold, where
 * to steer or when to press. Payouts are checked as differences in inventory counts measured
 * before and after, so a test depends only on its own play and not on what earlier tests left
 * behind. Wheel and claw outcomes are random, so each of those tests checks whichever branch
 * actually happened.
 */
package com.example.client;

import static com.example.TestGame.TICKET;
import static com.example.TestGame.TOKEN;
import static com.example.TestGame.click;
import static com.example.TestGame.count;
import static com.example.TestGame.get;
import static com.example.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.SkeeMeter;
import com.example.arcade.StackerRules;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1799;

import org.junit.jupiter.api.Test;

/**
 * Plays the prize machines from the console on one fresh world, each to its payout in the inventory: skee-ball,
 * claw, prize wheel, plinko and block stacker. The player stands at the spawn; each machine has its own spot.
 */
class PrizeMachinesTest extends TestGame.Shared {
    /**
     * Groups are the slot number, the stack count, the item id and the quoted display name.
     */
    private static final Pattern INV = Pattern.compile("\\[inv] (\\d+): (\\d+) x (\\S+) \"(.*)\"");

    // ── Helpers ──

    /** The first hotbar slot holding the item. */
    private static int slot(String inv, String item) {
        for (String line : inv.split("\n")) {
            Matcher m = INV.matcher(line);
            // The match is on the exact item id, so the first listed slot with that item wins.
            if (m.find() && m.group(3).equals(item)) return Integer.parseInt(m.group(1));
        }
        // Throwing AssertionError fails the test and includes the whole inventory dump in the
        // message.
        throw new AssertionError(item + " not in " + inv);
    }

    // ── Jobs ──

    @Test
    void skeeBallThrowsCountAndQuittingPaysTheTierInTickets() throws Exception {
        String inv = g.run("give minigamesarcade:skee_ball", "give " + TOKEN, "place minigamesarcade:skee_ball 0 -60 1 south",
                "inv");
        // Baseline counts are taken before play, so later checks measure only what this round
        // changed.
        int tickets = count(inv, TICKET), tokens = count(inv, TOKEN);
        // Looking at a point just ahead of the lane aims the throws.
        String started = g.run("hold " + slot(inv, TOKEN), "use 0 -60 1", "look 0.5 -59.7 3", "tick");
        assertTrue(started.contains("Roll! You have 9 balls."), started);
        // A throw from past the line is refused, and the lane is ready for the next one once 600 ms have passed.
        String refused = g.run("tp 0.5 -60 2.5", "key mouse.right down", "tick 20", "key mouse.right up", "tick 20",
                "screen", "tp 0.5 -60 0.5");
        assertTrue(refused.contains("Throw from behind the line.") && !refused.contains("Rolling..."), refused);
        // Hold use for as long as this ball's meter needs to reach the middle of the 40 ring, three balls: 120 points.
        for (int ball = 1; ball <= 3; ball++) {
            // The spec is read again for each ball because each ball's meter may differ.
            SkeeMeter.Spec spec = (SkeeMeter.Spec) get(ClientSkee.class, "spec");
            // The search starts at 2 ticks and moves up to the first hold that stays in the 40
            // ring across its whole ±20 ms window.
            int first = 2;
            while (!fortyRing(spec, first)) first++;
            int last = first;
            while (fortyRing(spec, last + 1)) last++;
            // Taking the middle of the window leaves the most room for timing drift; for example,
            // if 14 to 18 ticks all pass, the hold is 16.
            int ticks = (first + last) / 2;
            g.run("key mouse.right down", "tick " + ticks, "key mouse.right up");
            String out = g.tickUntil("Ball " + ball + "/9", 100, "screen");
            // Each ball adds 40, so after ball n the score is 40 × n.
            assertTrue(out.contains("Ball " + ball + "/9: 40 +40 (score " + 40 * ball + ")"), out);
        }
        // Esc leaves the lane: the score stands and the lane spits the tickets to the player.
        String end = g.run("esc", "tick 2", "esc", "tick 60", "inv");
        assertTrue(end.contains("Skee-Ball: 120 points, +1 tickets"), end);
        // The expected ticket gain comes from ArcadeEconomy.skeeTickets(120) rather than a fixed
        // number.
        assertEquals(tickets + ArcadeEconomy.skeeTickets(120), count(end, TICKET), end);
        // Exactly one token was spent.
        assertEquals(tokens, count(end, TOKEN) + 1, end);
    }

    /** A hold of this many ticks (give or take 20 ms) lands in the 40 ring. */
    private static boolean fortyRing(SkeeMeter.Spec spec, int ticks) {
        // One tick is 50 ms, so five holds are sampled 10 ms apart; for 16 ticks they are 780,
        // 790, 800, 810 and 820 ms.
        for (long hold = ticks * 50L - 20; hold <= ticks * 50L + 20; hold += 10) {
            // The first argument to ringFor is 0, and the ring must be "40" for every sample.
            if (!SkeeMeter.ringFor(0, SkeeMeter.curve(spec, SkeeMeter.meter(spec, hold), hold)).equals("40")) return false;
        }
        return true;
    }

    @Test
    @SuppressWarnings("unchecked")
    void clawGrabCostsTwoTokensAndAWonPrizeLandsInTheInventory() throws Exception {
        String open = g.run("give minigamesarcade:claw_machine", "give " + TOKEN + " 2",
                "place minigamesarcade:claw_machine 3 -60 0 east", "inv", "use 3 -60 0", "tick", "screen");
        assertTrue(open.contains("[screen] ClawScreen"), open);
        Object claw = screen();
        // Space starts the grab and takes the two tokens.
        String paid = g.run("key space", "tick 2", "inv");
        assertEquals(count(open, TOKEN) - 2, count(paid, TOKEN), paid);
        // Steer over the prize nearest the claw's start (50, 30), then drop.
        List<Integer> pit = (List<Integer>) get(claw, "layout");
        // The layout is a flat list of triples, and positions are stored ten times larger than
        // claw units, so the start (50, 30) appears as (500, 300).
        int best = 0;
        for (int i = 3; i < pit.size(); i += 3) {
            // The entry at i + 1 is x and the entry at i + 2 is z; best stays the index of the
            // nearest triple found so far.
            if (Math.hypot(pit.get(i + 1) - 500, pit.get(i + 2) - 300) < Math.hypot(pit.get(best + 1) - 500, pit.get(best + 2) - 300)) best = i;
        }
        // Dividing by 10 turns layout units into claw coordinates.
        steer(claw, "clawX", pit.get(best + 1) / 10F, "right", "left");
        steer(claw, "clawZ", pit.get(best + 2) / 10F, "up", "down");
        String out = g.run("key space") + g.tickUntil("You won: |Missed!|slipped out", 120, "screen") + g.run("inv");
        String won = (String) get(claw, "prizeWon");
        // An empty prizeWon means a miss or a slip, and then the tokens stay as they were right
        // after paying.
        if (won.isEmpty()) {
            assertTrue(out.contains("Missed!") || out.contains("It slipped out of the claw!"), out);
            assertEquals(count(paid, TOKEN), count(out, TOKEN), out);
        } else {
            class_1799 prize = ArcadeEconomy.clawPrizes().stream().filter(p -> p.id().equals(won)).findFirst().orElseThrow().icon();
            String name = prize.method_7964().getString();
            assertTrue(out.contains("You won: "), out);
            // The inventory gains as many of the prize as its icon stack holds, counted by its
            // display name.
            assertEquals(count(paid, name) + prize.method_7947(), count(out, name), out);
        }
        g.run("esc");
    }

    /** Holds a steering key until the claw is within a unit of the target along one axis. */
    private static void steer(Object claw, String axis, float to, String up, String down) throws Exception {
        // The direction is fixed once, so the loop below also stops if the claw passes the target.
        boolean forward = to > (Float) get(claw, axis);
        g.run("key " + (forward ? up : down) + " down");
        // The loop stops when the claw is within 1 unit of the target, when it crosses the target,
        // or after 80 ticks.
        for (int t = 0; t < 80 && Math.abs((Float) get(claw, axis) - to) > 1F && forward == (Float) get(claw, axis) < to; t++) {
            g.run("tick");
        }
        g.run("key " + (forward ? up : down) + " up");
    }

    @Test
    void prizeWheelSpinIsPaidInTicketsAndItsPrizeArrivesWhenTheWheelStops() {
        String open = g.run("give minigamesarcade:prize_wheel", "give " + TICKET + " 10",
                "place minigamesarcade:prize_wheel 0 -60 -3 north", "use 0 -60 -3", "tick", "screen", "inv");
        assertTrue(open.contains("[screen] PrizeWheelScreen"), open);
        // The Bronze spin costs WHEEL_COSTS[0] tickets, charged at once.
        String spun = g.run(click(open, "Bronze spin"), "tick", "inv");
        assertEquals(count(open, TICKET) - ArcadeEconomy.WHEEL_COSTS[0], count(spun, TICKET), spun);
        // The wait is up to 220 ticks for one of the three actionbar outcomes.
        String out = g.tickUntil("\\[actionbar Player] (You won|Bankrupt|Spin again)", 220, "screen") + g.run("inv");
        Matcher won = Pattern.compile("Prize Wheel: you won (.*)\\.\n").matcher(out);
        if (won.find()) {
            for (String part : won.group(1).split(", ")) {
                String name = part.substring(part.indexOf("x ") + 2);
                // A part such as "2x Gold Ingot" gives n = 2 and the name "Gold Ingot", since the
                // name starts after "x ".
                int n = Integer.parseInt(part.substring(0, part.indexOf("x ")));
                assertEquals(count(spun, name) + n, count(out, name), out);
            }
        } else {
            assertTrue(out.contains("Bankrupt!") || out.contains("Spin again for free!"), out);
            // Bankrupt or a free spin leaves tickets where they were after paying.
            assertEquals(count(spun, TICKET), count(out, TICKET), out);
        }
    }

    @Test
    void plinkoBallCostsATokenAndPaysWhatTheScreenTallies() {
        String open = g.run("give minigamesarcade:plinko_machine", "give " + TOKEN,
                "place minigamesarcade:plinko_machine -3 -60 0 west", "inv", "use -3 -60 0", "tick", "screen");
        assertTrue(open.contains("[screen] PlinkoScreen"), open);
        // The session tally appears on screen once the one ball has landed.
        String out = g.run(click(open, "Drop")) + g.tickUntil("from 1 balls", 200, "screen") + g.run("inv", "esc");
        Matcher tally = Pattern.compile("This session: (\\d+) tickets from 1 balls").matcher(out);
        assertTrue(tally.find(), out);
        assertEquals(count(open, TOKEN) - 1, count(out, TOKEN), out);
        // The ticket count must rise by exactly the tally shown on screen.
        assertEquals(count(open, TICKET) + Integer.parseInt(tally.group(1)), count(out, TICKET), out);
    }

    @Test
    void blockStackerTenStackedRowsTakeTheMinorTicketPrize() throws Exception {
        String open = g.run("give minigamesarcade:block_stacker", "give " + TOKEN,
                "place minigamesarcade:block_stacker 3 -60 -2 east", "inv", "use 3 -60 -2", "tick", "key space", "tick 2");
        Object stacker = screen();
        // Stop each row in the middle of a step where it sits right on the row below.
        for (int row = 0; row < 10; row++) {
            // The row's seed and start time decide where its block sits at any moment, through
            // StackerRules.leftAt.
            long seed = (Long) get(stacker, "seed"), start = (Long) get(stacker, "rowStartMs");
            int width = (Integer) get(stacker, "rowWidth");
            // The first row is matched against position 0; every later row is matched against the
            // left edge of the row below.
            int below = row == 0 ? 0 : ((int[]) get(stacker, "lefts"))[row - 1];
            // Row steps shrink by 25 ms per row, from 460 ms on row 0 down to 235 ms on row 9.
            int den = 460 - 25 * row;
            // Adding 30 ms gives time to send the key after the target moment is chosen.
            long t, now = Math.max(0, System.currentTimeMillis() - start) + 30;
            for (long step = now * 2 / den; ; step++) {
                // t is the midpoint of a half-den step; for den 460, step 0 gives 115 ms and step
                // 1 gives 345 ms.
                t = (2 * step + 1) * den / 4;
                if (t >= now && StackerRules.leftAt(seed, row, width, t) == below) break;
            }
            while (start + t - System.currentTimeMillis() > 60) g.run("tick");
            Thread.sleep(Math.max(0, start + t - System.currentTimeMillis()));
            g.run("key space", "tick");
        }
        String decide = g.run("tick 2", "screen");
        // Ten rows on target reach the minor prize.
        assertTrue(decide.contains("Minor prize reached!"), decide);
        String out = g.run(click(decide, "Take 40 tickets"), "tick 5", "screen", "inv", "esc");
        Matcher paid = Pattern.compile("\\[screen].*\\+(\\d+) tickets").matcher(out);
        // The screen may show more than 40 tickets, so the check only requires at least 40.
        assertTrue(paid.find() && Integer.parseInt(paid.group(1)) >= 40, out);
        // The run may also beat today's daily challenge, which pays on top.
        Matcher daily = Pattern.compile("Daily challenge beaten! \\+(\\d+) tickets").matcher(out);
        // Without a daily challenge message the bonus counts as 0.
        int bonus = daily.find() ? Integer.parseInt(daily.group(1)) : 0;
        // Tickets must rise by the payout plus any daily bonus.
        assertEquals(count(open, TICKET) + Integer.parseInt(paid.group(1)) + bonus, count(out, TICKET), out);
        assertEquals(count(open, TOKEN) - 1, count(out, TOKEN), out);
    }
}
