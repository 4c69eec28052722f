package net.minecraft;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;

/**
 * Stand-in for Minecraft's ClientPlayerEntity (class_746): the client's own player. Its messages are printed; a
 * right-click runs here first (in the client world, as the game's client interaction does), then on the server.
 */
public class class_746 extends class_742 {
    private final Consumer<String> out;

    public class_746(class_638 world, String name, Consumer<String> out) {
        super(world, name);
        this.out = out;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        out.accept("[" + (overlay ? "actionbar " : "chat ") + name() + "] " + message.getString());
    }

    /**
     * The client's half of a right-click: for each hand, the aimed block (UseBlockCallback; unless sneaking with
     * something in hand, the block's onUseWithItem and onUse; the item's useOnBlock), then the item, until one acts.
     */
    public class_1269 use(@Nullable class_3965 hit) {
        for (class_1268 hand : class_1268.values()) {
            class_1799 stack = method_5998(hand);
            if (hit != null) {
                class_1269 onBlock = UseBlockCallback.EVENT.invoker().interact(this, method_37908(), hand, hit);
                if (onBlock == class_1269.field_5811) {
                    onBlock = useBlock(hand, hit, stack);
                }
                if (onBlock.method_23665() || onBlock == class_1269.field_5814) {
                    return onBlock;
                }
            }
            class_1269 onItem = stack.method_7960() ? class_1269.field_5811
                    : stack.method_7909().method_7836(method_37908(), this, hand).method_5467();
            if (onItem.method_23665()) {
                return onItem;
            }
        }
        return class_1269.field_5811;
    }

    private class_1269 useBlock(class_1268 hand, class_3965 hit, class_1799 stack) {
        class_2680 state = method_37908().method_8320(hit.method_17777());
        if (!(method_21823() && (!method_6047().method_7960() || !method_6079().method_7960()))) {
            class_9062 withItem = state.method_26204().method_55765(stack, state, method_37908(), hit.method_17777(), this, hand, hit);
            if (withItem.isAccepted()) {
                return withItem.toActionResult();
            }
            if (withItem == class_9062.field_47731 && hand == class_1268.field_5808) {
                class_1269 used = state.method_26204().method_55766(state, method_37908(), hit.method_17777(), this, hit);
                if (used.method_23665()) {
                    return used;
                }
            }
        }
        return stack.method_7960() ? class_1269.field_5811 : stack.method_7909().useOnBlock(new class_1838(this, hand, hit));
    }
}
