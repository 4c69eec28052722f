package net.minecraft;

import java.nio.file.Path;

import com.mojang.serialization.DynamicOps;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerPlayerEntity (class_3222): a player on the server, with its connection, stats and
 * advancements; chat and action-bar messages to it are printed as console lines.
 */
public class class_3222 extends class_1657 {
    public final MinecraftServer field_13995;
    public class_3244 field_13987;
    private final class_3442 stats;
    private final class_2985 advancements;
    private boolean disconnected;

    public class_3222(MinecraftServer server, class_3218 world, String name) {
        super(world, name);
        this.field_13995 = server;
        Path dir = server.method_27050(class_5218.field_24188);
        this.stats = new class_3442(dir.resolve("stats/" + method_5667() + ".json"));
        this.advancements = new class_2985(dir.resolve("advancements/" + method_5667() + ".json"));
    }

    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    public class_3442 method_14248() {
        return stats;
    }

    public class_2985 method_14236() {
        return advancements;
    }

    public boolean method_14239() {
        return disconnected;
    }

    public void setDisconnected() {
        disconnected = true;
    }

    @Override
    public void method_7339(class_2960 stat, int amount) {
        stats.increaseStat(this, class_3468.field_15419.method_14956(stat), amount);
    }

    @Override
    public boolean method_5687(int permissionLevel) {
        return field_13995.method_3760().permissionLevel(this) >= permissionLevel;
    }

    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        field_13995.print("[" + (overlay ? "actionbar " : "chat ") + name() + "] " + message.getString());
    }

    @Override
    public void method_43496(class_2561 message) {
        method_7353(message, false);
    }

    /**
     * Stands in for the game's inventory_changed trigger: obtains each minecraft:inventory_changed criterion whose
     * item is the one that entered this player's inventory.
     */
    public void onInventoryChanged(class_1792 item) {
        class_2960 id = class_7923.field_41178.method_10221(item);
        for (class_8779 advancement : field_13995.method_3851().method_12893()) {
            advancement.comp_1920().inventoryChanged().forEach((criterion, wanted) -> {
                if (wanted.equals(id)) {
                    advancements.method_12878(advancement, criterion);
                }
            });
        }
    }

    /** The source of the commands this player types. */
    public class_2168 getCommandSource() {
        return new class_2168(this, this);
    }

    // ── The player's clicks (the server half of the game's interaction manager) ──

    /** Whether the block is within the player's reach (4.5 blocks, 5 in creative, plus the server's 1 of slack). */
    public boolean canReach(class_2338 pos) {
        class_243 eye = method_33571();
        double dx = Math.max(Math.max(pos.method_10263() - eye.field_1352, eye.field_1352 - pos.method_10263() - 1), 0);
        double dy = Math.max(Math.max(pos.method_10264() - eye.field_1351, eye.field_1351 - pos.method_10264() - 1), 0);
        double dz = Math.max(Math.max(pos.method_10260() - eye.field_1350, eye.field_1350 - pos.method_10260() - 1), 0);
        double reach = (method_7337() ? 5.0 : 4.5) + 1.0;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    /**
     * Right-click on a block with the hand: UseBlockCallback, then (unless sneaking with something in hand) the
     * block's onUseWithItem and, when it passes to the default, onUse; then the item's useOnBlock.
     */
    public class_1269 interactBlock(class_1268 hand, class_3965 hit) {
        class_1269 result = UseBlockCallback.EVENT.invoker().interact(this, method_37908(), hand, hit);
        if (result != class_1269.field_5811) {
            return result;
        }
        class_2338 pos = hit.method_17777();
        class_2680 state = method_37908().method_8320(pos);
        class_1799 stack = method_5998(hand);
        if (!(method_21823() && (!method_6047().method_7960() || !method_6079().method_7960()))) {
            class_9062 withItem = state.method_26204().method_55765(stack, state, method_37908(), pos, this, hand, hit);
            if (withItem.isAccepted()) {
                return withItem.toActionResult();
            }
            if (withItem == class_9062.field_47731 && hand == class_1268.field_5808) {
                class_1269 used = state.method_26204().method_55766(state, method_37908(), pos, this, hit);
                if (used.method_23665()) {
                    return used;
                }
            }
        }
        return stack.method_7960() ? class_1269.field_5811 : stack.method_7909().useOnBlock(new class_1838(this, hand, hit));
    }

    /** Right-click with the hand's item (in the air, or after a block passed): Item.use, keeping its result stack. */
    public class_1269 interactItem(class_1268 hand) {
        class_1799 stack = method_5998(hand);
        if (stack.method_7960()) {
            return class_1269.field_5811;
        }
        class_1271<class_1799> result = stack.method_7909().method_7836(method_37908(), this, hand);
        class_1799 held = result.method_5466();
        if (held != stack) {
            method_6122(hand, held);
        }
        if (held.method_7960()) {
            method_6122(hand, class_1799.field_8037);
        }
        return result.method_5467();
    }

    /** A full right-click: for each hand, the block (if one is aimed at) and then the item, until one acts. */
    public class_1269 use(class_3965 hit) {
        for (class_1268 hand : class_1268.values()) {
            if (hit != null) {
                class_1269 onBlock = interactBlock(hand, hit);
                if (onBlock.method_23665() || onBlock == class_1269.field_5814) {
                    return onBlock;
                }
            }
            class_1269 onItem = interactItem(hand);
            if (onItem.method_23665()) {
                return onItem;
            }
        }
        return class_1269.field_5811;
    }

    /** Places the stack's block at the position, as clicking that spot does. */
    public class_1269 place(class_1799 stack, class_2338 pos) {
        if (!(stack.method_7909() instanceof class_1747 item)) {
            return class_1269.field_5814;
        }
        class_3965 hit = new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false);
        return item.method_7712(new class_1750(new class_1838(method_37908(), this, class_1268.field_5808, stack, hit)));
    }

    /** Left-click on a block: AttackBlockCallback decides; nothing else happens to a block on a click. */
    public class_1269 attackBlock(class_2338 pos, class_2350 side) {
        return AttackBlockCallback.EVENT.invoker().interact(this, method_37908(), class_1268.field_5808, pos, side);
    }

    /**
     * Breaks the block unless the attack is cancelled: onBreak, then air; PlayerBlockBreakEvents.AFTER when the
     * block was still there to remove (onBreak may have taken it with its other half). No drops.
     */
    public boolean breakBlock(class_2338 pos, class_2350 side) {
        class_1937 world = method_37908();
        class_2680 state = world.method_8320(pos);
        if (attackBlock(pos, side) != class_1269.field_5811 || state.method_26215()) {
            return false;
        }
        class_2586 be = world.method_8321(pos);
        state = state.method_26204().method_9576(world, pos, state, this);
        if (world.method_8652(pos, class_2246.field_10124.method_9564(), 3)) {
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, this, pos, state, be);
        }
        return true;
    }

    // ── Saved player data ──

    /** Writes position, look, mode and inventory, plus the stats and advancements files. */
    public class_2487 save() {
        stats.save();
        advancements.save();
        class_2487 nbt = new class_2487();
        nbt.putDouble("x", method_23317());
        nbt.putDouble("y", method_23318());
        nbt.putDouble("z", method_23321());
        nbt.putFloat("yaw", method_36454());
        nbt.putFloat("pitch", method_36455());
        nbt.putBoolean("creative", method_7337());
        nbt.putInt("selected", method_31548().field_7545);
        class_2499 items = new class_2499();
        DynamicOps<class_2520> ops = method_37908().method_30349().method_57093(class_2509.field_11560);
        for (int i = 0; i < method_31548().method_5439(); i++) {
            class_1799 stack = method_31548().method_5438(i);
            if (!stack.method_7960()) {
                class_2487 item = (class_2487) class_1799.field_24671.encodeStart(ops, stack).getOrThrow();
                item.putInt("Slot", i);
                items.add(item);
            }
        }
        nbt.put("Inventory", items);
        return nbt;
    }

    public void load(class_2487 nbt) {
        method_5814(nbt.getDouble("x"), nbt.getDouble("y"), nbt.getDouble("z"));
        method_36456(nbt.getFloat("yaw"));
        method_36457(nbt.getFloat("pitch"));
        setCreative(nbt.getBoolean("creative"));
        method_31548().field_7545 = nbt.getInt("selected");
        DynamicOps<class_2520> ops = method_37908().method_30349().method_57093(class_2509.field_11560);
        class_2499 items = nbt.getList("Inventory", class_2520.COMPOUND_TYPE);
        for (int i = 0; i < items.size(); i++) {
            class_2487 item = items.getCompound(i);
            class_1799.field_24671.parse(ops, item).result()
                    .ifPresent(stack -> method_31548().method_5447(item.getInt("Slot"), stack));
        }
    }
}
