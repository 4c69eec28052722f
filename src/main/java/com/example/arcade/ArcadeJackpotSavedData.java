package com.example.arcade;

import com.example.compat.CompatSavedData;
import com.example.compat.SavedDataType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.class_2960;
import net.minecraft.class_4284;
import net.minecraft.server.MinecraftServer;

/**
 * Server-wide jackpot: the current pot, the number of wins, and the last winner and amount.
 */
public final class ArcadeJackpotSavedData extends CompatSavedData {
    /**
     * Missing fields load as the same values the no-argument constructor uses: a 100 seed pot and
     * no winner.
     */
    public static final Codec<ArcadeJackpotSavedData> CODEC = RecordCodecBuilder.create((instance) -> {
            return instance.group(Codec.INT.optionalFieldOf("pot", 100).forGetter((data) -> {
                return data.pot;
            }), Codec.INT.optionalFieldOf("wins", 0).forGetter((data) -> {
                return data.wins;
            }), Codec.STRING.optionalFieldOf("last_winner", "").forGetter((data) -> {
                return data.lastWinner;
            }), Codec.INT.optionalFieldOf("last_amount", 0).forGetter((data) -> {
                return data.lastAmount;
            })).apply(instance, ArcadeJackpotSavedData::new);
        });
    public static final SavedDataType<ArcadeJackpotSavedData> TYPE = new SavedDataType<>(class_2960.method_60655("minigamesarcade", "arcade_jackpot"), ArcadeJackpotSavedData::new, CODEC, class_4284.field_45083);
    private int pot;
    private int wins;
    private String lastWinner;
    private int lastAmount;

    public ArcadeJackpotSavedData() {
        this(100, 0, "", 0);
    }

    public ArcadeJackpotSavedData(int pot, int wins, String lastWinner, int lastAmount) {
        this.pot = pot;
        this.wins = wins;
        this.lastWinner = lastWinner;
        this.lastAmount = lastAmount;
    }

    public static ArcadeJackpotSavedData get(MinecraftServer server) {
        return CompatSavedData.get(server.method_30002().method_17983(), TYPE);
    }

    public int pot() {
        return this.pot;
    }

    /** Grow the pot by the given tickets, capped at 5000; a negative share is taken back, down to the seed. */
    public void add(int tickets) {
        if (tickets == 0) {
            return;
        }

        // The pot is clamped to 100..5000. For example, 4990 + 25 gives 5000, and 120 - 50 gives
        // 100.
        int next = Math.max(100, Math.min(5000, this.pot + tickets));
        // An add that hits the clamp without moving the pot changes nothing.
        if (next != this.pot) {
            this.pot = next;
            this.method_80();
        }
    }

    /** The winner takes the whole pot and it resets to the seed. Returns the amount won. */
    public int claim(String winner) {
        // The winner gets whatever is in the pot, even just the 100 seed. The pot then restarts at
        // 100 and the win count goes up.
        int won = this.pot;
        this.pot = 100;
        ++this.wins;
        this.lastWinner = winner;
        this.lastAmount = won;
        this.method_80();
        return won;
    }
}
