package net.minecraft;

import java.util.Optional;
import java.util.Set;

/**
 * Stand-in for Minecraft's PointOfInterestType (class_4158): the blocks that are this point of interest (all
 * their states), how many villagers may claim one and how far they look for it.
 */
public record class_4158(Set<class_2248> blocks, int ticketCount, int searchDistance) {
    public boolean contains(class_2680 state) {
        return blocks.stream().anyMatch(state::method_27852);
    }

    /** The registered point of interest the block state is, if any (what a villager's workstation check tests). */
    public static Optional<class_6880<class_4158>> forState(class_2680 state) {
        return class_7923.field_41128.stream().filter(type -> type.contains(state)).findFirst()
                .map(class_7923.field_41128::getEntry);
    }
}
