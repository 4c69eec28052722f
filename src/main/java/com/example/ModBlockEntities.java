/*
 * Creates one block entity type per arcade block with FabricBlockEntityTypeBuilder, pairing a
 * block entity constructor with the block or blocks it belongs to. Each type is then passed, with
 * a path under the "minigamesarcade" namespace, through registerBlockEntityType. All fifteen
 * constants are static final, so this happens once, in declaration order, when the class is
 * initialized. Reading the ModBlocks and ModDecor fields during that initialization also
 * initializes those classes if they are not yet loaded.
 */
package com.example;

import com.example.block.entity.AirHockeyBlockEntity;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.block.entity.PrizeShelfBlockEntity;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.block.entity.WhackMachineBlockEntity;

import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class ModBlockEntities {
    /**
     * Private so the class only holds the static constants and is never instantiated.
     */
    private ModBlockEntities() {
    }

    /**
     * One type is shared by two blocks, so both the regular and golden cabinet create an
     * ArcadeCabinetBlockEntity.
     */
    public static final class_2591<ArcadeCabinetBlockEntity> ARCADE_CABINET = registerBlockEntityType(
        "arcade_cabinet",
        FabricBlockEntityTypeBuilder.create(ArcadeCabinetBlockEntity::new, ModBlocks.ARCADE_CABINET, ModBlocks.GOLDEN_CABINET).build()
    );

    public static final class_2591<ClawMachineBlockEntity> CLAW_MACHINE = registerBlockEntityType(
        "claw_machine",
        FabricBlockEntityTypeBuilder.create(ClawMachineBlockEntity::new, ModBlocks.CLAW_MACHINE).build()
    );

    /**
     * This type's block comes from ModDecor rather than ModBlocks.
     */
    public static final class_2591<PrizeShelfBlockEntity> PRIZE_SHELF = registerBlockEntityType(
        "prize_shelf",
        FabricBlockEntityTypeBuilder.create(PrizeShelfBlockEntity::new, ModDecor.PRIZE_SHELF).build()
    );
    public static final class_2591<NeonSignBlockEntity> NEON_SIGN = registerBlockEntityType(
        "neon_sign",
        FabricBlockEntityTypeBuilder.create(NeonSignBlockEntity::new, ModBlocks.NEON_SIGN).build()
    );

    /**
     * The path string, not the field name, forms the identifier. For example, LEADERBOARD is
     * passed as "leaderboard_board", so renaming the field leaves the identifier unchanged.
     */
    public static final class_2591<LeaderboardBlockEntity> LEADERBOARD = registerBlockEntityType(
        "leaderboard_board",
        FabricBlockEntityTypeBuilder.create(LeaderboardBlockEntity::new, ModBlocks.LEADERBOARD).build()
    );

    public static final class_2591<SkeeLaneBlockEntity> SKEE_LANE = registerBlockEntityType(
        "skee_lane",
        FabricBlockEntityTypeBuilder.create(SkeeLaneBlockEntity::new, ModBlocks.SKEE_BALL).build()
    );

    public static final class_2591<PrizeWheelBlockEntity> PRIZE_WHEEL = registerBlockEntityType(
        "prize_wheel",
        FabricBlockEntityTypeBuilder.create(PrizeWheelBlockEntity::new, ModBlocks.PRIZE_WHEEL).build()
    );

    /**
     * Here the path "block_stacker" differs from the field name, as it also does for HOOP_MACHINE,
     * BOWLING_LANE, DANCE_MACHINE, AIR_HOCKEY, WHACK_MACHINE and RACE_CABINET.
     */
    public static final class_2591<StackerMachineBlockEntity> STACKER_MACHINE = registerBlockEntityType(
        "block_stacker",
        FabricBlockEntityTypeBuilder.create(StackerMachineBlockEntity::new, ModBlocks.STACKER_MACHINE).build()
    );

    public static final class_2591<HoopMachineBlockEntity> HOOP_MACHINE = registerBlockEntityType(
        "hoop_shot",
        FabricBlockEntityTypeBuilder.create(HoopMachineBlockEntity::new, ModBlocks.HOOP_SHOT).build()
    );

    public static final class_2591<MiniJukeboxBlockEntity> MINI_JUKEBOX = registerBlockEntityType(
        "mini_jukebox",
        FabricBlockEntityTypeBuilder.create(MiniJukeboxBlockEntity::new, ModBlocks.MINI_JUKEBOX).build()
    );

    public static final class_2591<BowlingLaneBlockEntity> BOWLING_LANE = registerBlockEntityType(
        "bowling_alley",
        FabricBlockEntityTypeBuilder.create(BowlingLaneBlockEntity::new, ModBlocks.BOWLING_ALLEY).build()
    );

    public static final class_2591<DanceMachineBlockEntity> DANCE_MACHINE = registerBlockEntityType(
        "dance_dash",
        FabricBlockEntityTypeBuilder.create(DanceMachineBlockEntity::new, ModBlocks.DANCE_DASH).build()
    );

    public static final class_2591<AirHockeyBlockEntity> AIR_HOCKEY = registerBlockEntityType(
        "air_hockey_table",
        FabricBlockEntityTypeBuilder.create(AirHockeyBlockEntity::new, ModBlocks.AIR_HOCKEY).build()
    );

    public static final class_2591<WhackMachineBlockEntity> WHACK_MACHINE = registerBlockEntityType(
        "silverfish_smash",
        FabricBlockEntityTypeBuilder.create(WhackMachineBlockEntity::new, ModBlocks.WHACK_MACHINE).build()
    );

    public static final class_2591<RaceCabinetBlockEntity> RACE_CABINET = registerBlockEntityType(
        "pig_rush",
        FabricBlockEntityTypeBuilder.create(RaceCabinetBlockEntity::new, ModBlocks.RACE_CABINET).build()
    );

    /**
     * Builds the identifier from the fixed namespace and the given path, passes it with the type
     * to class_2378.method_10230 along with class_7923.field_41181, and returns that call's
     * result. The bound T extends class_2586 keeps each field's generic type matched to its block
     * entity class.
     */
    private static <T extends class_2586> class_2591<T> registerBlockEntityType(String path, class_2591<T> type) {
        return class_2378.method_10230(class_7923.field_41181, class_2960.method_60655("minigamesarcade", path), type);
    }

    /**
     * Startup code calls this so that every constant above is created and passed on at a chosen
     * point, rather than on the first read of one of the fields.
     */
    public static void register() {
        // intentionally empty - touch ensures static init
    }
}
