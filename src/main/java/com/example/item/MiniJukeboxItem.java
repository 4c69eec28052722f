/*
 * Places the mini jukebox block like any block item and adds five translated tooltip lines in a
 * fixed order, each with its own styling.
 */
package com.example.item;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2248;
import net.minecraft.class_2561;

/** Placeable block item for the mini jukebox, with a descriptive tooltip. */
public class MiniJukeboxItem extends class_1747 {
    public MiniJukeboxItem(class_2248 block, class_1792.class_1793 properties) {
        super(block, properties);
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        // Binding tooltip::add to a Consumer only shortens the repeated calls; lines still land in
        // the list in the order of the accept calls below.
        Consumer<class_2561> add = tooltip::add;
        add.accept(class_2561.method_43471("minigamesarcade.jukebox.tooltip.party")
                .method_27695(new class_124[]{class_124.field_1076, class_124.field_1067}));
        // This is the only key given arguments, 12 and Math.round(15.000001F), which rounds to 15,
        // so the translation receives 12 and 15.
        add.accept(class_2561.method_43469("minigamesarcade.jukebox.tooltip.hype",
                        12, Math.round(15.000001F))
                .method_27692(class_124.field_1075));
        add.accept(class_2561.method_43471("minigamesarcade.jukebox.tooltip.dance")
                .method_27692(class_124.field_1075));
        add.accept(class_2561.method_43471("minigamesarcade.jukebox.tooltip.controls")
                .method_27692(class_124.field_1080));
        add.accept(class_2561.method_43471("minigamesarcade.jukebox.tooltip.redstone")
                .method_27692(class_124.field_1063));
    }
}
