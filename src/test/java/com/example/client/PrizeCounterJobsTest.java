/*
 * Both tests drive the console g that they inherit from TestGame.Shared, using screen clicks at
 * fixed coordinates and key presses, and then read the chat, screen and inventory output. The
 * first test follows tickets from the counter into the ticket muncher's voucher and back into a
 * second purchase. The second test sets a non-op refusal against an op adding a prize.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.TestGame;
import com.example.network.PrizeAdminNetworking;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;

/** The prize counter, the ticket muncher and the prize admin, played from the console. */
class PrizeCounterJobsTest extends TestGame.Shared {
    @Test
    void ticketsBuyAPrizeAndTheRestMunchedIntoAVoucherStillPay() {
        // The counter sits at 0 -60 2 and the muncher at 1 -60 2; later use commands reach them at
        // these spots.
        g.run("give minigamesarcade:prize_ticket 70", "give minigamesarcade:prize_counter",
                "give minigamesarcade:ticket_muncher", "place minigamesarcade:prize_counter 0 -60 2 north",
                "place minigamesarcade:ticket_muncher 1 -60 2 north");
        String bought = g.run("use 0 -60 2", "tick 2", "click 100 80", "tick 3", "inv", "esc");
        // Of the 70 tickets, 20 are left, so the creeper plush cost 50.
        assertTrue(bought.contains("creeper_plush") && bought.contains("20 x minigamesarcade:prize_ticket"), bought);

        // The click at 239 154 munches all 20 remaining tickets into one voucher.
        String munched = g.run("use 1 -60 2", "tick 2", "click 239 154", "tick 3", "screen", "inv", "esc");
        assertTrue(munched.contains("Printed a voucher for 20 tickets!"), munched);
        // No loose tickets may remain after munching.
        assertTrue(munched.contains("1 x minigamesarcade:ticket_voucher \"Ticket Voucher (20 tickets)\"")
                && !munched.contains("x minigamesarcade:prize_ticket"), munched);

        // 40 loose tickets and the 20-ticket voucher: the counter counts 60 and sells a 50-ticket plush.
        String second = g.run("give minigamesarcade:prize_ticket 40", "use 0 -60 2", "tick 2", "screen",
                "click 170 80", "tick 3", "screen", "inv", "esc");
        // The screen must total 60, counting the voucher's 20 together with the 40 loose tickets.
        assertTrue(second.contains("x 60") && second.contains("You got Capybara Plush!"), second);
        // The capybara plush costs 50 of the 60, and the 10 left over come back as a 10-ticket
        // voucher.
        assertTrue(second.contains("capybara_plush") && second.contains("\"Ticket Voucher (10 tickets)\""), second);

        // Both plushies entered the inventory: the stats book's plush page (the fourth spread) shows them collected.
        Matcher book = Pattern.compile("(\\d): 1 x minigamesarcade:stats_book")
                .matcher(g.run("give minigamesarcade:stats_book", "inv"));
        // The pattern captures the hotbar digit of the stats book, which the next step holds.
        assertTrue(book.find());
        // Three right presses turn to the fourth spread.
        String page = g.run("hold " + book.group(1), "useitem", "tick 2", "key right", "key right", "key right", "tick",
                "screen", "esc");
        // Both plushes bought above count as 2 of the 23.
        assertTrue(page.contains("2 of 23 collected"), page);
    }

    @Test
    void anOpAddsTheHeldStackAsAPrizeAndANonOpIsRefused() {
        String start = g.run("give minigamesarcade:prize_counter", "place minigamesarcade:prize_counter -2 -60 2 north",
                "give minecraft:diamond 3", "inv");
        // The hotbar slot holding the 3 diamonds is found first, so the diamonds are the held
        // stack.
        Matcher slot = Pattern.compile("(\\d): 3 x minecraft:diamond").matcher(start);
        assertTrue(slot.find(), start);
        g.run("hold " + slot.group(1));
        String plain = g.run("use -2 -60 2", "tick 2", "screen");
        // A non-op player is not shown the edit button at all.
        assertFalse(plain.contains("Edit prizes"), plain);
        // A client that sends the admin request anyway is turned down by the server.
        ClientPlayNetworking.send(new PrizeAdminNetworking.AdminPayload(new class_2338(-2, -60, 2), 0, "", 30, "gems", 2));
        // The payload carries the same 30, "gems" and 2 that the op types in later, so only the
        // missing permission is being tested.
        String refused = g.run("tick 3", "esc", "use -2 -60 2", "tick 2", "screen", "esc");
        // Reopening the counter shows no Gems shelf, so the request was not applied.
        assertFalse(refused.contains("Gems"), refused);

        // The three backspaces clear the first field before 30 is typed into it; the last click
        // submits the prize.
        String added = g.run("op Player", "use -2 -60 2", "tick 2", "click 119 188", "tick 2",
                "click 104 76", "key backspace", "key backspace", "key backspace", "type 30",
                "click 170 76", "type gems", "click 230 76", "type 2", "click 314 76", "tick 3", "screen");
        // The list row must show the 30-ticket price and the 2.
        assertTrue(added.contains("Prize added for 30 tickets.") && added.contains("30t  2"), added);

        // Back at the counter the diamonds sit on a "Gems" shelf; 30 tickets buy them.
        String shelf = g.run("give minigamesarcade:prize_ticket 30", "click 103 184", "tick 2",
                "key down", "key down", "key down", "key down", "key down", "tick", "screen", "click 100 80", "tick 3", "screen", "inv");
        // Five down presses scroll to the Gems shelf, which shows 2 left before the buy.
        assertTrue(shelf.contains("Gems") && shelf.contains("2 left"), shelf);
        // Only the last inventory listing is searched, so the listing from before the buy cannot
        // match.
        String inv = shelf.substring(shelf.lastIndexOf("[inv] Player at"));
        // After the buy the shelf shows 1 left, the inventory holds 6 diamonds, and all 30 tickets
        // are gone.
        assertTrue(shelf.contains("1 left") && inv.contains("6 x minecraft:diamond") && !inv.contains("prize_ticket"), shelf);
    }
}
