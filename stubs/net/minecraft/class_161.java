package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Stand-in for Minecraft's Advancement (class_161): parent, display and the requirements, a list of groups of
 * criterion names (done when every group has an obtained criterion); of the criteria, those on the
 * minecraft:inventory_changed trigger, each with the item that obtains it.
 */
public record class_161(Optional<class_2960> comp_1912, Optional<class_185> comp_1913, List<List<String>> requirements,
                        Map<String, class_2960> inventoryChanged) {
}
