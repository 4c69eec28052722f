package net.minecraft;

import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's ResourceFinder (class_7654): files of one extension under one data folder. */
public final class class_7654 {
    private final String directoryName;
    private final String fileExtension;

    public class_7654(String directoryName, String fileExtension) {
        this.directoryName = directoryName;
        this.fileExtension = fileExtension;
    }

    public static class_7654 method_45114(String directoryName) {
        return new class_7654(directoryName, ".json");
    }

    /** {@code ns:<dir>/a/b.json} to {@code ns:a/b}. */
    public class_2960 method_45115(class_2960 path) {
        String p = path.method_12832();
        return class_2960.method_60655(path.method_12836(),
                p.substring(directoryName.length() + 1, p.length() - fileExtension.length()));
    }

    public Map<class_2960, List<class_3298>> method_45116(class_3300 resourceManager) {
        return resourceManager.findAllResources(directoryName, id -> id.method_12832().endsWith(fileExtension));
    }
}
