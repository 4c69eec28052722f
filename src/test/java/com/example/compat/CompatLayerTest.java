/*
 * Tests the compat layer without a running game. `CompatSavedData.get` opens saved data through a
 * `class_26` manager rooted in a temporary folder; one manager writes with `method_125` and a
 * second, fresh manager reads the files back. Further tests cover a file with a wrongly typed
 * value, a round trip of the eight-field leaderboard payload through its codec, the fallbacks of
 * `ValueInput` for missing or mistyped keys, and the mapping done by `Interact.item`.
 */
package com.example.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.network.LeaderboardNetworking;
import com.mojang.serialization.Codec;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_26;
import net.minecraft.class_5455;
import net.minecraft.class_9062;
import net.minecraft.class_9129;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompatLayerTest {
    /**
     * The registries are built from an empty list. The values tested are only ints, strings,
     * arrays and score records.
     */
    private static final class_5455 REGISTRIES = new class_5455(List.of());

    /**
     * JUnit makes a new folder for each test method, so each test starts with no saved files.
     */
    @TempDir
    Path world;

    /**
     * Each call makes a new manager over the same data folder, so a second manager sees only what
     * an earlier one wrote to disk.
     */
    private class_26 manager() {
        return new class_26(world.resolve("data"), REGISTRIES);
    }

    @Test
    void savedDataSurvivesSaveAndLoad() {
        class_26 before = manager();
        ArcadeJackpotSavedData jackpot = CompatSavedData.get(before, ArcadeJackpotSavedData.TYPE);
        jackpot.add(250);
        // The pot starts at 100, as the fresh-start test shows: 100 + 250 = 350 is claimed in
        // full.
        assertEquals(350, jackpot.claim("Alex"));
        // After the claim, 40 more makes the 140 expected after reloading, which implies the claim
        // put the pot back to 100.
        jackpot.add(40);
        class_2338 pos = new class_2338(3, 64, -7);
        CompatSavedData.get(before, ArcadeScoresSavedData.TYPE).submit(pos, "snake", "Alex", 900);
        // Both scores are on the same position and game, so `top` gets both, highest first: Sam's
        // 1200, then Alex's 900.
        CompatSavedData.get(before, ArcadeScoresSavedData.TYPE).submit(pos, "snake", "Sam", 1200);
        // Without this write the second manager would load nothing and see a fresh pot.
        before.method_125();

        assertTrue(Files.exists(world.resolve("data/minigamesarcade_arcade_jackpot.dat")));
        class_26 after = manager();
        assertEquals(140, CompatSavedData.get(after, ArcadeJackpotSavedData.TYPE).pot());
        assertEquals(List.of(new ScoreEntry("Sam", 1200), new ScoreEntry("Alex", 900)),
                CompatSavedData.get(after, ArcadeScoresSavedData.TYPE).top(pos, "snake"));
    }

    @Test
    void unreadableSavedDataStartsFresh() throws Exception {
        // The file nests data under "data" twice and stores "pot" as a string. Loading it cannot
        // read an int, so `get` falls back to a fresh jackpot with pot 100.
        class_2487 data = new class_2487();
        data.method_10582("pot", "lots");
        class_2487 file = new class_2487();
        file.method_10566("data", data);
        class_2487 root = new class_2487();
        root.method_10566("data", file);
        class_2507.writeCompressed(root, world.resolve("data/minigamesarcade_arcade_jackpot.dat"));

        assertEquals(100, CompatSavedData.get(manager(), ArcadeJackpotSavedData.TYPE).pot());
    }

    @Test
    void eightFieldPayloadRoundTrips() {
        var payload = new LeaderboardNetworking.OpenConfigPayload(new class_2338(-12, 70, 300), "snake,pinball",
                5, 1, 2, 200, 4, 3);
        class_9129 buf = new class_9129(Unpooled.buffer(), REGISTRIES);
        LeaderboardNetworking.OpenConfigPayload.CODEC.encode(buf, payload);

        assertEquals(payload, LeaderboardNetworking.OpenConfigPayload.CODEC.decode(buf));
        // Zero bytes left shows that decoding consumed exactly what encoding wrote, no more and no
        // less.
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void valuesReadBackWithDefaultsForMissingOrWrongTypedKeys() {
        class_2487 nbt = new class_2487();
        ValueOutput out = ValueOutput.of(nbt, REGISTRIES);
        out.putInt("score", 42);
        out.putString("player", "Alex");
        out.putIntArray("rolls", new int[]{10, 7, 3});
        out.store("top", ScoreEntry.CODEC.listOf(), List.of(new ScoreEntry("Sam", 5)));

        ValueInput in = ValueInput.of(nbt, REGISTRIES);
        assertEquals(42, in.getIntOr("score", 0));
        assertEquals("Alex", in.getStringOr("player", ""));
        assertArrayEquals(new int[]{10, 7, 3}, in.getIntArray("rolls").orElseThrow());
        assertEquals(List.of(new ScoreEntry("Sam", 5)), in.read("top", ScoreEntry.CODEC.listOf()).orElseThrow());
        // "player" holds a string, so reading it as an int gives the fallback 7.
        assertEquals(7, in.getIntOr("player", 7));
        assertEquals(3L, in.getLongOr("missing", 3L));
        // A key of the wrong type yields an empty Optional rather than throwing.
        assertTrue(in.read("score", Codec.STRING).isEmpty());
    }

    @Test
    void passingItemUseSkipsTheBlockSoTheItemCharges() {
        assertEquals(class_9062.field_47732, Interact.item(class_1269.field_5811));
        assertEquals(class_9062.field_47731, Interact.item(Interact.TRY_WITH_EMPTY_HAND));
    }
}
