// Stand-in for building and running the mod here: the host's part of the game, where its data packs lie. // hand
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The data folders of the data packs the game reads, in load order, a later one overriding an earlier. */
public final class DataPacks {
    private DataPacks() {}

    /**
     * Every data/ on the class path (the game's and the mods'), then the world's folder packs (those
     * with a pack.mcmeta) in name order.
     */
    public static List<Path> roots(Path datapacks) throws IOException {
        List<Path> roots = new ArrayList<>();
        try {
            for (java.net.URL url : java.util.Collections.list(DataPacks.class.getClassLoader().getResources("data"))) {
                java.net.URI uri = url.toURI();
                if (!uri.getScheme().equals("jar")) { roots.add(Path.of(uri)); continue; }
                java.nio.file.FileSystem fs;
                try { fs = java.nio.file.FileSystems.newFileSystem(uri, Map.of()); }
                catch (java.nio.file.FileSystemAlreadyExistsException e) { fs = java.nio.file.FileSystems.getFileSystem(uri); }
                roots.add(fs.getPath("data"));
            }
        } catch (java.net.URISyntaxException e) { throw new IOException(e); }
        if (Files.isDirectory(datapacks)) try (var packs = Files.list(datapacks)) {
            for (Path pack : packs.sorted().toList())
                if (Files.exists(pack.resolve("pack.mcmeta")) && Files.isDirectory(pack.resolve("data"))) roots.add(pack.resolve("data"));
        }
        return roots;
    }
}
