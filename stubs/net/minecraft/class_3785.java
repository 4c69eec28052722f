package net.minecraft;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

/**
 * Stand-in for Minecraft's StructurePool (class_3785): weighted pieces, also listed once per weight unit for
 * picking. Both fields are public and non-final here, as the mod's access widener makes them.
 */
public class class_3785 {
    public ObjectArrayList<class_3784> field_16680 = new ObjectArrayList<>();
    public List<Pair<class_3784, Integer>> field_16864;

    public class_3785(List<Pair<class_3784, Integer>> elementCounts) {
        this.field_16864 = elementCounts;
        for (Pair<class_3784, Integer> e : elementCounts) {
            for (int n = 0; n < e.getSecond(); n++) {
                field_16680.add(e.getFirst());
            }
        }
    }
}
