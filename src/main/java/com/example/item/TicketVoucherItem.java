package com.example.item;

import com.example.ModComponents;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;

/**
 * A ticket voucher carrying a ticket count (see {@link ModComponents#TICKET_AMOUNT}),
 * which it shows in its name.
 */
public class TicketVoucherItem extends class_1792 {
    public TicketVoucherItem(class_1792.class_1793 properties) {
        super(properties);
    }

    /** The ticket count on a voucher stack, or 0 if it is missing the component. */
    public static int amount(class_1799 stack) {
        return stack.method_57825(ModComponents.TICKET_AMOUNT, 0);
    }

    /** Builds a voucher for {@code item} carrying {@code amount} tickets (at least one). */
    public static class_1799 of(class_1792 item, int amount) {
        class_1799 stack = new class_1799(item);
        stack.method_57379(ModComponents.TICKET_AMOUNT, Math.max(1, amount));
        return stack;
    }

    @Override
    public class_2561 method_7864(class_1799 stack) {
        // A count of 0, which includes a missing component, falls back to the default name.
        int amount = amount(stack);
        return amount > 0
                ? class_2561.method_43469("item.minigamesarcade.ticket_voucher.amount", amount)
                : super.method_7864(stack);
    }

    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        tooltip.add(class_2561.method_43471("item.minigamesarcade.ticket_voucher.tooltip")
                .method_27692(class_124.field_1080));
    }
}
