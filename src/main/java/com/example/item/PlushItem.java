package com.example.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1304;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_5151;

import org.jetbrains.annotations.Nullable;

/**
 * A plush. It places as a normal block and can also be equipped in the head slot.
 */
public class PlushItem extends class_1747 implements class_5151 {
    /** Optional tooltip line key; no tooltip line when null. */
    @Nullable
    private final String tooltipKey;

    public PlushItem(class_2248 block, class_1792.class_1793 properties, @Nullable String tooltipKey) {
        super(block, properties);
        this.tooltipKey = tooltipKey;
    }

    /**
     * Returns the head slot, so the plush can be equipped there as well as placed.
     */
    @Override
    public class_1304 method_7685() {
        return class_1304.field_6169;
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip,
            class_1836 flag) {
        // A null key adds no line, leaving the tooltip empty.
        if (this.tooltipKey != null) {
            tooltip.add(class_2561.method_43471(this.tooltipKey)
                    .method_27695(new class_124[]{class_124.field_1076, class_124.field_1056}));
        }
    }
}
