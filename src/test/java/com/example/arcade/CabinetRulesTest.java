/*
 * Runs each cabinet's plausibility check on two claimed runs: one a real player can reach in the
 * time given, and one where the score is raised, the time is cut, or both. runs() calls the checks
 * while it builds the arguments, so the parameterized test receives only the two booleans. The
 * test asserts the first is true and the second false, labelled by game id. Claw and pinball take
 * more arguments than the other games.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class CabinetRulesTest {
    /** Per game: a score a real run makes in that time, and one the time cannot produce. */
    static Stream<Arguments> runs() {
        // Each row holds the game id used as the case name, the real run's result and the
        // impossible run's result. Reaction_rush keeps 700 and cuts 20_000 to 9000, so the shorter
        // time alone must make that run impossible.
        return Stream.of(
                Arguments.of("snake", SnakeRules.plausible(500, 60_000), SnakeRules.plausible(3000, 5000)),
                Arguments.of("block_drop", BlockDropRules.plausible(10_000, 180_000), BlockDropRules.plausible(50_000, 10_000)),
                Arguments.of("reaction_rush", ReactionRules.plausible(700, 20_000), ReactionRules.plausible(700, 9000)),
                Arguments.of("mob_whack", WhackRules.plausible(1000, 45_500), WhackRules.plausible(3000, 10_000)),
                Arguments.of("duck_hunt", DuckHuntRules.plausible(2600, 40_000), DuckHuntRules.plausible(3600, 8000)),
                Arguments.of("creeper_defuse", DefuseRules.plausible(2400, 60_000), DefuseRules.plausible(2400, 5000)),
                Arguments.of("minecart_rush", RushRules.plausible(1500, 60_000), RushRules.plausible(1500, 10_000)),
                Arguments.of("pearl_pong", PongRules.plausible(1350, 60_000), PongRules.plausible(1350, 5000)),
                Arguments.of("flappy_phantom", FlappyRules.plausible(50, 60_000), FlappyRules.plausible(50, 20_000)),
                Arguments.of("claw", ClawRules.plausible(80.0F, 10.0F, 3000), ClawRules.plausible(95.0F, 5.0F, 300)),
                Arguments.of("pinball", PinballRules.plausible(1_000_000, 2, 0x01, 180_000),
                        PinballRules.plausible(1_000_000, 0, 0, 10_000)));
    }

    /**
     * name = "{0}" shows each case in reports under its game id.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("runs")
    void acceptsRealRunsAndRefusesImpossibleOnes(String game, boolean real, boolean impossible) {
        assertTrue(real, game + ": a real run was refused");
        assertFalse(impossible, game + ": an impossible run was accepted");
    }
}
