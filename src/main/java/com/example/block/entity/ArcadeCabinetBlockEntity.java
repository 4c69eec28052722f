/*
 * A block entity that stores the cabinet's busy flag, its current game and a top-five board per
 * game, indexed by ArcadeGame ordinal. Each mutator changes the fields and then calls sync, which
 * marks the entity dirty and, on the server, asks the level to send a block update. Clients see
 * the change through the update packet and update tag, which are built from the same saved data.
 * The busy flag and the game are kept in step: game is set only while busy, both in setBusy and on
 * load.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

import org.jetbrains.annotations.Nullable;

/**
 * Synced state of an arcade cabinet's screen: whether a run is on and of which game, and this
 * cabinet's top scores per game (one board per {@link ArcadeGame}, in {@code values()} order).
 */
public class ArcadeCabinetBlockEntity extends CompatBlockEntity {

    /**
     * This is the board length; setTop and syncBoards both trim every board to this many entries.
     */
    private static final int TOP = 5;

    private boolean busy;
    @Nullable
    private ArcadeGame game;
    private final List<List<ScoreEntry>> boards = new ArrayList<>();

    public ArcadeCabinetBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.ARCADE_CABINET, pos, state);
    }

    public boolean busy() {
        return busy;
    }

    /** The game being played, or null when idle. */
    @Nullable
    public ArcadeGame game() {
        return game;
    }

    /** This cabinet's best scores of a game, best first. */
    public List<ScoreEntry> top(ArcadeGame game) {
        // Boards are created only when needed, so a game whose ordinal has no list yet reads as an
        // empty board instead of failing.
        return game.ordinal() < boards.size() ? boards.get(game.ordinal()) : List.of();
    }

    public void setBusy(boolean busy, @Nullable ArcadeGame game) {
        this.busy = busy;
        // An idle cabinet never keeps a game, whatever game is passed in.
        this.game = busy ? game : null;
        sync();
    }

    /** A new #1 for a game. */
    public void setTop(ArcadeGame game, String name, int score) {
        // The list grows until it covers the game's ordinal. For example, with 1 board and ordinal
        // 3, empty lists are added at 1, 2 and 3.
        while (boards.size() <= game.ordinal()) {
            boards.add(new ArrayList<>());
        }
        List<ScoreEntry> board = boards.get(game.ordinal());
        // The entry is inserted at the top without comparing scores, so only a real new best
        // belongs here. When the board already holds five entries, the old fifth is dropped.
        board.add(0, new ScoreEntry(name, score));
        while (board.size() > TOP) {
            board.remove(board.size() - 1);
        }
        sync();
    }

    /** Replaces every board, one list per game in {@link ArcadeGame#values()} order. */
    public void syncBoards(List<List<ScoreEntry>> boards) {
        this.boards.clear();
        for (List<ScoreEntry> board : boards) {
            // Each incoming board is copied and cut to TOP, so later changes to the caller's lists
            // do not reach this entity.
            this.boards.add(new ArrayList<>(board.subList(0, Math.min(TOP, board.size()))));
        }
        sync();
    }

    private void sync() {
        method_5431();
        // Only the server sends a block update; on the client, the call just marks the entity as
        // changed.
        if (field_11863 != null && !field_11863.method_8608()) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        busy = input.getBooleanOr("busy", false);
        // The stored game id is read back only when the cabinet is busy, which matches what
        // setBusy allows.
        game = busy ? ArcadeGame.byId(input.getStringOr("game", "")) : null;
        boards.clear();
        for (List<ScoreEntry> board : input.read("boards", ScoreEntry.CODEC.listOf().listOf()).orElse(List.of())) {
            boards.add(new ArrayList<>(board));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putBoolean("busy", busy);
        // An idle cabinet stores an empty game id.
        output.putString("game", game == null ? "" : game.id());
        output.store("boards", ScoreEntry.CODEC.listOf().listOf(), List.copyOf(boards));
    }

    @Override
    public class_2596<class_2602> method_38235() {
        // Clients receive this entity through the standard block entity update packet, whose data
        // comes from the update tag below.
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        // The update tag is the full saved data, boards included, so a newly loaded client gets
        // the same state as one that followed every sync.
        return method_58692(registries);
    }
}
