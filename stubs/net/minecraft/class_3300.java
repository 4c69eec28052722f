package net.minecraft;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Stand-in for Minecraft's ResourceManager (class_3300): every classpath root holding the type's folder
 * ({@code data/} or {@code assets/}) is a pack; files are indexed as {@code namespace:path} once, at creation.
 */
public class class_3300 implements class_5912 {
    private final Map<class_2960, List<class_3298>> index = new TreeMap<>(Comparator.comparing(class_2960::toString));

    public class_3300(class_3264 type) {
        try {
            for (URL url : Collections.list(class_3300.class.getClassLoader().getResources(type.getDirectory()))) {
                Path root = root(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile).forEach(f -> add(url.toString(), root, f));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path root(URI uri) throws IOException {
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // opened by an earlier manager
            }
        }
        return Path.of(uri);
    }

    private void add(String pack, Path root, Path file) {
        String rel = root.relativize(file).toString().replace('\\', '/');
        int slash = rel.indexOf('/');
        if (slash <= 0) {
            return;
        }
        try {
            class_2960 id = class_2960.method_60655(rel.substring(0, slash), rel.substring(slash + 1));
            index.computeIfAbsent(id, k -> new ArrayList<>()).add(new class_3298(pack, file));
        } catch (RuntimeException e) {
            // not a valid resource location: no pack could load it either
        }
    }

    @Override
    public Optional<class_3298> method_14486(class_2960 id) {
        List<class_3298> stack = index.get(id);
        return stack == null ? Optional.empty() : Optional.of(stack.get(stack.size() - 1));
    }

    /** The top resource of each file under the folder whose id passes the filter. */
    public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, class_3298> out = new LinkedHashMap<>();
        findAllResources(startingPath, allowedPathPredicate).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    /** Every pack's copy of each file under the folder whose id passes the filter, lowest pack first. */
    public Map<class_2960, List<class_3298>> findAllResources(String startingPath, Predicate<class_2960> allowedPathPredicate) {
        Map<class_2960, List<class_3298>> out = new LinkedHashMap<>();
        index.forEach((id, stack) -> {
            if (id.method_12832().startsWith(startingPath + "/") && allowedPathPredicate.test(id)) {
                out.put(id, List.copyOf(stack));
            }
        });
        return out;
    }
}
