package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's AdvancementProgress (class_167): one player's criteria of one advancement. */
public final class class_167 {
    private final List<List<String>> requirements;
    private final Map<String, class_178> criteria = new LinkedHashMap<>();

    public class_167(List<List<String>> requirements) {
        this.requirements = requirements;
        requirements.forEach(group -> group.forEach(name -> criteria.put(name, new class_178())));
    }

    public class_178 method_737(String name) {
        return criteria.get(name);
    }

    public Iterable<String> method_734() {
        return criteria.keySet().stream().filter(name -> criteria.get(name).method_784()).toList();
    }

    /** Done when the advancement has requirements and each group has an obtained criterion. */
    public boolean method_740() {
        return !requirements.isEmpty() && requirements.stream()
                .allMatch(group -> group.stream().anyMatch(name -> criteria.get(name).method_784()));
    }

    /** Obtains the named criterion; false when it is not one of this advancement's or was already obtained. */
    public boolean obtain(String name) {
        class_178 progress = criteria.get(name);
        return progress != null && progress.obtain();
    }
}
