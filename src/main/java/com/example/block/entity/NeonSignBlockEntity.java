/*
 * Keeps a sign's two text lines and a palette color index, normalizing them on every write and
 * load. set passes both lines through NeonPalette.sanitize and wraps the color into the palette
 * range. It then marks the block entity dirty and, on the server only, notifies the level with the
 * unchanged state so clients receive the update packet built from the saved tag. loadAdditional
 * applies the same normalization to stored data.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;

/**
 * Neon sign. two lines of text plus a palette color, synced to clients.
 */
public class NeonSignBlockEntity extends CompatBlockEntity {

    private String line1 = "MAPLES'";
    private String line2 = "ARCADE";
    /**
     * Palette index, kept in the range 0 to NeonPalette.COUNT minus one by both set and
     * loadAdditional.
     */
    private int color;

    public NeonSignBlockEntity(net.minecraft.class_2338 pos, net.minecraft.class_2680 state) {
        super(ModBlockEntities.NEON_SIGN, pos, state);
    }

    /** The sign's text line ({@code 0} = first, anything else = second). */
    public String line(int row) { return row == 0 ? line1 : line2; }

    public int color() { return color; }

    /** Change the sign's text/color (sanitises + syncs to clients). */
    public void set(String l1, String l2, int color) {
        this.line1 = com.example.block.NeonPalette.sanitize(l1);
        this.line2 = com.example.block.NeonPalette.sanitize(l2);
        // floorMod wraps negatives instead of rejecting them; with a count of 16, -1 becomes 15
        // and 17 becomes 1.
        this.color = Math.floorMod(color, com.example.block.NeonPalette.COUNT);
        this.method_5431();
        // On a client, set only marks the entity dirty; the sync call runs only on the server.
        if (this.field_11863 != null && !this.field_11863.method_8608()) {
            this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Missing keys fall back to an empty string rather than the field defaults, and still pass
        // through sanitize.
        this.line1 = com.example.block.NeonPalette.sanitize(input.getStringOr("line1", ""));
        this.line2 = com.example.block.NeonPalette.sanitize(input.getStringOr("line2", ""));
        this.color = Math.floorMod(input.getIntOr("color", 0), com.example.block.NeonPalette.COUNT);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putString("line1", this.line1);
        output.putString("line2", this.line2);
        output.putInt("color", this.color);
    }

    @Override
    public net.minecraft.class_2596<net.minecraft.class_2602> method_38235() {
        return net.minecraft.class_2622.method_38585(this);
    }

    @Override
    public net.minecraft.class_2487 method_16887(net.minecraft.class_7225.class_7874 registries) {
        return this.method_58692(registries);
    }
}
