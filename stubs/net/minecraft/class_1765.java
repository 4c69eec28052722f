package net.minecraft;

/** Stand-in for Minecraft's TallBlockItem (class_1765): clears the space above, then places a two-high block. */
public class class_1765 extends class_1747 {
    public class_1765(class_2248 block, class_1792.class_1793 settings) {
        super(block, settings);
    }

    @Override
    protected boolean place(class_1750 context, class_2680 state) {
        context.method_8045().method_8652(context.method_8037().method_10084(), class_2246.field_10124.method_9564(), 27);
        return super.place(context, state);
    }
}
