package com.example.block;

import com.example.compat.ShapeCompat;

import java.util.Map;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

/** Single-block wall-mounted machine panel. Orientation via FACING (north shape
 *  rotated). Subclass supplies the north shape. */
public abstract class WallPanelBlock extends class_2383 {

    private final Map<class_2350, class_265> shapes;

    /**
     * The north shape is rotated once per block instance; method_9530 looks the result up by
     * FACING.
     */
    protected WallPanelBlock(class_4970.class_2251 settings, class_265 northShape) {
        super(settings);
        this.shapes = ShapeCompat.rotateHorizontal(northShape);
        // Default faces north; method_9605 replaces FACING on every placement.
        method_9590(this.field_10647.method_11664()
                .method_11657(field_11177, class_2350.field_11043));   // face north
    }

    @Override
    protected class_265 method_9530(class_2680 state, class_1922 level, class_2338 pos,
                                    class_3726 context) {
        // FACING is always horizontal here, because placement picks either a horizontal clicked
        // face or the player's horizontal facing.
        return this.shapes.get(state.method_11654(field_11177));
    }

    @Override
    @Nullable
    public class_2680 method_9605(class_1750 context) {
        class_2350 face = context.method_8038();
        // Clicking a wall faces the panel out from that wall; clicking a floor or ceiling
        // faces it toward the player.
        class_2350 facing = face.method_10166().method_10179() ? face : context.method_8042().method_10153();
        return method_9564().method_11657(field_11177, facing);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11177);
    }
}
