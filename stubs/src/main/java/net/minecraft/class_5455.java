// Stand-in for building and running the mod here: a plain replacement of the game class, not its code. // hand
package net.minecraft;

/**
 * Any registry key gets a registry here, made and kept on first use, so an unknown key yields an
 * empty registry instead of the game's missing-registry error.
 */
public interface class_5455 {
    /** The stand-in's data-driven registries, made on first use; the damage types hold the game's own
        and every data/<namespace>/damage_type/<path>.json on the class path, as the game's data load;
        the biomes hold the plains and the badlands. */
    class_6890 STAND_IN = new class_6890() {};
    java.util.Map<class_2960, class_2378<?>> REGISTRIES = new java.util.concurrent.ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    default <E> class_2378<E> method_30530(class_5321<? extends class_2378<? extends E>> a0) {
        return (class_2378<E>) REGISTRIES.computeIfAbsent(a0.method_29177(), id -> {
            MapRegistry<Object> registry = new MapRegistry<>(id.method_12832(), null);
            if (id.method_12832().equals("damage_type")) {
                for (java.lang.reflect.Field f : class_8111.class.getFields()) {
                    try { if (f.get(null) instanceof class_5321<?> key) registry.add(key.method_29177(), new class_8110()); }
                    catch (IllegalAccessException e) { throw new IllegalStateException(e); }
                }
                try {
                    for (java.net.URL url : java.util.Collections.list(class_5455.class.getClassLoader().getResources("data"))) {
                        java.net.URI uri = url.toURI();
                        java.nio.file.Path data;
                        if (uri.getScheme().equals("jar")) {
                            java.nio.file.FileSystem fs;
                            try { fs = java.nio.file.FileSystems.newFileSystem(uri, java.util.Map.of()); }
                            catch (java.nio.file.FileSystemAlreadyExistsException e) { fs = java.nio.file.FileSystems.getFileSystem(uri); }
                            data = fs.getPath("data");
                        } else data = java.nio.file.Path.of(uri);
                        try (var namespaces = java.nio.file.Files.list(data)) {
                            for (java.nio.file.Path ns : namespaces.toList()) {
                                java.nio.file.Path types = ns.resolve("damage_type");
                                if (!java.nio.file.Files.isDirectory(types)) continue;
                                try (var files = java.nio.file.Files.walk(types)) {
                                    for (java.nio.file.Path file : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                                        String path = types.relativize(file).toString();
                                        // Only the file's path names the entry; unlike the game,
                                        // its JSON is never read, so each damage type is a
                                        // default-built value.
                                        registry.add(new class_2960(ns.getFileName().toString(),
                                                path.substring(0, path.length() - ".json".length())), new class_8110());
                                    }
                                }
                            }
                        }
                    }
                } catch (java.io.IOException | java.net.URISyntaxException e) { throw new IllegalStateException(e); }
            }
            if (id.method_12832().equals("worldgen/biome")) {
                registry.add(class_1959.PLAINS.method_29177(), class_1959.PLAINS_BIOME);
                registry.add(class_1959.BADLANDS.method_29177(), new class_1959());
            }
            return registry;
        });
    }
    public interface class_6890 extends class_5455 {
    }
}
