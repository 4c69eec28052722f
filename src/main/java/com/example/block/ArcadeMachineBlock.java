/*
 * Abstract base for one-block machine panels on top of WallPanelBlock. A use by a server player on
 * the server calls the subclass's open, and rotation and mirroring turn only the facing property.
 */
package com.example.block;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/** Single-block machine panel that opens its screen on use. Subclass supplies the north shape + the open call. */
public abstract class ArcadeMachineBlock extends WallPanelBlock {

    protected ArcadeMachineBlock(class_4970.class_2251 settings, class_265 northShape) {
        super(settings, northShape);
    }

    /** Open the machine's screen for the player. */
    protected abstract void open(class_3222 player, class_2338 pos);

    @Override
    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos,
                                      class_1657 player, class_3965 hit) {
        if (!level.method_8608() && player instanceof class_3222 sp) {
            // An immutable copy of the position is passed, so a subclass can keep it after this
            // call returns.
            open(sp, pos.method_10062());
        }
        // Success is returned on both sides even when nothing is opened, so the click is always
        // consumed.
        return class_1269.field_5812;
    }

    @Override
    protected class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Only facing is rotated, so any other properties a subclass adds stay as they are.
        return state.method_11657(field_11177, rotation.method_10503(state.method_11654(field_11177)));
    }

    @Override
    protected class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // Mirroring works through the mirror's rotation of the facing.
        return state.method_26186(mirror.method_10345(state.method_11654(field_11177)));
    }
}
