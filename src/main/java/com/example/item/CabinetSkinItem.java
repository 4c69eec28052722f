/*
 * Couples an item with one fixed CabinetSkin, chosen at construction and returned by skin(), and
 * gives every such item the same single translated tooltip line.
 */
package com.example.item;

import com.example.block.CabinetSkin;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

/** A cabinet re-skin item carrying the {@link CabinetSkin} it applies. */
public class CabinetSkinItem extends class_1792 {
    private final CabinetSkin skin;

    public CabinetSkinItem(CabinetSkin skin, class_1792.class_1793 properties) {
        super(properties);
        this.skin = skin;
    }

    public CabinetSkin skin() {
        return this.skin;
    }

    /**
     * The tooltip ignores both the stack and the carried skin, so all skin items show identical
     * text.
     */
    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip,
            class_1836 flag) {
        tooltip.add(class_2561.method_43471("minigamesarcade.skin.tooltip")
                .method_27692(class_124.field_1080));
    }
}
