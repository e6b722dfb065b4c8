/*
 * Builds a world data pack under the JUnit temp directory, starts the console server on it, and
 * follows one origin through three states: loaded at start, renamed after its file is edited and
 * /reload runs, and gone after the file is deleted and /reload runs again. Each stage is checked
 * through the lines the console collects, either the last one or a scan of all of them.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A world data pack's origin under grimwake/origins joins the catalog at start, and /reload takes its edit and its removal. */
class CatalogReloadTest {
    @TempDir Path run;

    @Test
    void worldPackOriginIsAddedAtStartRenamedAndRemovedOnReload() throws Exception {
        Path pack = run.resolve("world/datapacks/wilds");
        Path file = pack.resolve("data/wilds/grimwake/origins/ranger.json");
        Files.createDirectories(file.getParent());
        // pack.mcmeta is written beside data/ so the directory is read as a pack; the file under
        // data/wilds/grimwake/origins named ranger.json is what the later commands address as
        // wilds:ranger.
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"wilds\"}}");
        Files.writeString(file, origin("Ranger"));
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);

        // Getting the update reply to a lock command for wilds:ranger shows the catalog already
        // holds the pack's origin right after start.
        console.run("/grimwake lock wilds:ranger false");
        assertEquals("[chat] Origin availability updated.", console.lines.get(console.lines.size() - 1));
        assertTrue(Grimwake.select(p, "wilds:ranger", "human", false).startsWith("Character confirmed"));
        console.run("/grimwake origins list");
        assertTrue(console.lines.stream().anyMatch(l -> l.startsWith("[chat] Steve: Ranger (wilds:ranger)")), console.lines.toString());

        Files.writeString(file, origin("Warden"));
        console.run("/reload");
        console.run("/grimwake origins list");
        assertTrue(console.lines.stream().anyMatch(l -> l.startsWith("[chat] Steve: Warden (wilds:ranger)")), console.lines.toString());

        Files.delete(file);
        console.run("/reload");
        int before = console.lines.size();
        // With the file deleted and reloaded, this lock command adds no console line at all and
        // the catalog lookup returns null, so the reload dropped the entry instead of keeping the
        // old one.
        console.run("/grimwake lock wilds:ranger true");
        assertEquals(before, console.lines.size(), console.lines.toString());
        assertEquals(null, Catalog.origin("wilds:ranger"));
    }

    private static String origin(String name) {
        return "{\"name\":\"" + name + "\",\"icon\":\"minecraft:bow\",\"accent\":\"#336699\",\"impact\":2,"
            + "\"description\":\"A wanderer of the wilds.\",\"notes\":[],\"requires\":\"\"}";
    }
}
