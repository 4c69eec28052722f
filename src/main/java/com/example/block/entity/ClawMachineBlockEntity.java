package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeEconomy;
import com.example.compat.CompatBlockEntity;
import com.example.compat.ValueInput;
import com.example.compat.ValueOutput;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_7225;

/**
 * The claw machine's prize pit, synced to clients: the prizes lying in it and the restock clock.
 * Pit units: x 0..100 across the pit, z 0..60 into it.
 */
public class ClawMachineBlockEntity extends CompatBlockEntity {

    /** A prize lying in the pit: its claw-prize id and where it rests. */
    public record Entry(String prize, float x, float z) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("prize").forGetter(Entry::prize),
                Codec.FLOAT.fieldOf("x").forGetter(Entry::x),
                Codec.FLOAT.fieldOf("z").forGetter(Entry::z)
        ).apply(i, Entry::new));

        /** Index of the prize in {@link ArcadeEconomy#clawPrizes()}, or -1 when no longer offered. */
        public int prizeIndex() {
            List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
            for (int i = 0; i < prizes.size(); i++) {
                if (prizes.get(i).id().equals(prize)) return i;
            }
            return -1;
        }
    }

    private final List<Entry> stock = new ArrayList<>();
    private boolean stocked;
    private long lastRestock;
    private long nextRestock;

    public ClawMachineBlockEntity(class_2338 pos, class_2680 state) {
        super(ModBlockEntities.CLAW_MACHINE, pos, state);
    }

    public List<Entry> stock() {
        return stock;
    }

    /** Whether the pit was ever filled. */
    public boolean stocked() {
        return stocked;
    }

    /** No prize left that can be won. */
    public boolean soldOut() {
        for (Entry e : stock) {
            if (e.prizeIndex() >= 0) return false;
        }
        return true;
    }

    public long lastRestock() {
        return lastRestock;
    }

    public long nextRestock() {
        return nextRestock;
    }

    /** Replace the pit's contents after a (re)stock at world time {@code now}; the next one is due at {@code next}. */
    public void restocked(List<Entry> list, long now, long next) {
        stock.clear();
        stock.addAll(list);
        stocked = true;
        lastRestock = now;
        nextRestock = next;
        sync();
    }

    /** A prize slipped from the claw and came to rest somewhere else. */
    public void move(int slot, float x, float z) {
        stock.set(slot, new Entry(stock.get(slot).prize(), x, z));
        sync();
    }

    /** A prize was won at world time {@code time} and leaves the pit. */
    public void remove(int slot, long time) {
        stock.remove(slot);
        sync();
    }

    /** The winnable prizes in stock order, as flat triples {@code [prizeIndex, x * 10, z * 10]}. */
    public List<Integer> layout() {
        List<Integer> out = new ArrayList<>();
        for (Entry e : stock) {
            int index = e.prizeIndex();
            if (index >= 0) {
                out.add(index);
                out.add(Math.round(e.x() * 10.0F));
                out.add(Math.round(e.z() * 10.0F));
            }
        }
        return out;
    }

    private void sync() {
        method_5431();
        if (field_11863 != null && !field_11863.method_8608()) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 2);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        stock.clear();
        stock.addAll(input.read("stock", Entry.CODEC.listOf()).orElse(List.of()));
        stocked = input.getBooleanOr("stocked", false);
        lastRestock = input.getLongOr("last_restock", 0L);
        nextRestock = input.getLongOr("next_restock", 0L);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.store("stock", Entry.CODEC.listOf(), List.copyOf(stock));
        output.putBoolean("stocked", stocked);
        output.putLong("last_restock", lastRestock);
        output.putLong("next_restock", nextRestock);
    }

    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }

    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        return method_58692(registries);
    }
}
