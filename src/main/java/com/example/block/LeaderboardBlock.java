/*
 * A wall-mounted leaderboard tile whose block entity holds an owner and takes part in the wall
 * grouping done by LeaderboardBlockEntity.recomputeWall. Placing a tile records the placer as
 * owner and regroups starting from the new tile. Removing a tile regroups from each same-facing
 * neighbour in the wall's plane, because the removed tile can no longer be a starting point. Using
 * a tile sends its position to LeaderboardNetworking's config screen, and the server ticker
 * delegates to serverTick.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.network.LeaderboardNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/** Leaderboard screen tile. Tiles of one facing that touch form a wall, regrouped whenever a tile is
 *  placed or removed; the wall's controller tile ticks the boards. Using a tile opens the wall's config. */
public class LeaderboardBlock extends WallPanelBlock implements class_2343 {

    public static final MapCodec<LeaderboardBlock> CODEC = method_54094(LeaderboardBlock::new);

    public LeaderboardBlock(class_4970.class_2251 settings) {
        super(settings, method_9541(0, 0, 14, 16, 16, 16));
    }

    @Override
    protected MapCodec<LeaderboardBlock> method_53969() {
        return CODEC;
    }

    @Override
    public void method_9567(class_1937 level, class_2338 pos, class_2680 state, @Nullable class_1309 placer, class_1799 stack) {
        // Ownership and grouping happen on the server only; on the client, placing a tile does
        // nothing here.
        if (level instanceof class_3218 server) {
            // A null placer leaves the owner as it was, but the wall is still regrouped.
            if (placer != null && level.method_8321(pos) instanceof LeaderboardBlockEntity be) {
                be.setOwner(placer.method_5667());
            }
            LeaderboardBlockEntity.recomputeWall(server, pos);
        }
    }

    /** A removed tile splits or shrinks its wall: regroup what is left around it. */
    @Override
    protected void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean moved) {
        super.method_9536(state, level, pos, newState, moved);
        // Nothing is regrouped when newState is still this block, so only a real removal on the
        // server triggers it.
        if (!state.method_27852(newState.method_26204()) && level instanceof class_3218 server) {
            class_2350 facing = state.method_11654(field_11177);
            class_2350 right = facing.method_10160();
            // These are the four neighbours in the wall's plane: the two vertical ones and one
            // step either way along the axis derived from facing. A tile removed from the middle
            // of a row can leave two separate walls, so each side is regrouped on its own.
            // Neighbours that still share a wall are simply regrouped more than once.
            for (class_2338 n : new class_2338[] {pos.method_10084(), pos.method_10074(), pos.method_10093(right),
                    pos.method_10093(right.method_10153())}) {
                class_2680 s = server.method_8320(n);
                // Tiles with another facing belong to other walls and are left alone.
                if (s.method_26204() instanceof LeaderboardBlock && s.method_11654(field_11177) == facing) {
                    LeaderboardBlockEntity.recomputeWall(server, n);
                }
            }
        }
    }

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hit) {
        // The screen opens only on the server and only for a server player; the client returns the
        // same success result without sending anything.
        if (!level.method_8608() && player instanceof class_3222 sp) {
            LeaderboardNetworking.openConfig(sp, pos.method_10062());
        }
        return class_1269.field_5812;
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new LeaderboardBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends class_2586> class_5558<T> method_31645(class_1937 level, class_2680 state, class_2591<T> type) {
        // On the server, every leaderboard tile gets this ticker. Nothing here picks out the
        // controller tile, so that choice is left to serverTick.
        return level.method_8608() || type != ModBlockEntities.LEADERBOARD ? null
                : (l, p, s, be) -> LeaderboardBlockEntity.serverTick(l, p, s, (LeaderboardBlockEntity) be);
    }
}
