/*
 * Places its block from a placement context and uses up one item, with an overridable hook for the
 * world write.
 */
package net.minecraft;

/** Stand-in for Minecraft's BlockItem (class_1747): an item that places its block. */
public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
        BLOCK_ITEMS.put(block, this);
    }

    public class_2248 getBlock() {
        return block;
    }

    @Override
    public class_1269 useOnBlock(class_1838 context) {
        return method_7712(new class_1750(context));
    }

    /**
     * Places the block: its placement state (null refuses), placed with flags 11, then the stack's BLOCK_STATE
     * values, onPlaced, the place sound and one item used up (kept in creative).
     */
    public class_1269 method_7712(class_1750 context) {
        if (!context.canPlace()) {
            return class_1269.field_5814;
        }
        class_2680 state = block.method_9605(context);
        class_2338 pos = context.method_8037();
        class_1937 world = context.method_8045();
        if (state == null || !state.method_26184(world, pos) || !place(context, state)) {
            return class_1269.field_5814;
        }
        class_1657 player = context.method_8036();
        class_1799 stack = context.method_8041();
        class_2680 placed = world.method_8320(pos);
        if (placed.method_27852(block)) {
            class_9275 values = stack.method_57824(class_9334.field_49623);
            if (values != null && values.applyToState(placed) != placed) {
                placed = values.applyToState(placed);
                world.method_8652(pos, placed, 2);
            }
            block.method_9567(world, pos, placed, player, stack);
        }
        // Volume and pitch are fixed here, whereas Minecraft derives them from the block's sound
        // group.
        world.method_8396(player, pos, placed.getSoundGroup().placeSound(), class_3419.field_15245, 1.0F, 0.8F);
        if (player == null || !player.method_7337()) {
            stack.method_7934(1);
        }
        return world.method_8608() ? class_1269.field_5812 : class_1269.field_21466;
    }

    protected boolean place(class_1750 context, class_2680 state) {
        return context.method_8045().method_8652(context.method_8037(), state, 11);
    }

    @Override
    public String method_7876() {
        return block.getTranslationKey();
    }
}
