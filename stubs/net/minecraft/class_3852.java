package net.minecraft;

import com.google.common.collect.ImmutableSet;

import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for Minecraft's VillagerProfession (class_3852): its name, the workstations (points of interest) it
 * keeps and takes, the items it gathers, its secondary job sites and its work sound.
 */
public record class_3852(String id, Predicate<class_6880<class_4158>> heldWorkstation,
        Predicate<class_6880<class_4158>> acquirableWorkstation, ImmutableSet<class_1792> gatherableItems,
        ImmutableSet<class_2248> secondaryJobSites, @Nullable class_3414 workSound) {
}
