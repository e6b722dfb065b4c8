/*
 * Checks that the server's /hollow sign motion command flips the client's sign motion setting and
 * saves it. The first run turns motion off and writes motion=false to the properties file under
 * the run's config folder. The second run turns it back on.
 */
package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's /hollow sign motion reaches the client's Hollow sign setting. */
class HollowSignMotionTest {
    @TempDir Path run;

    @Test
    void hollowSignMotionFlipsAndSavesTheClientSetting() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
        // On a fresh run directory the first toggle must give off, as the next assertion requires.
        console.run("/hollow sign motion");
        assertEquals("[chat] Hollow sign motion: off", console.lines.get(console.lines.size() - 1));
        assertFalse(HollowHarvestSignClient.motionForTests());
        // The file is read straight from disk, so this checks the saved value and not only the
        // in-memory one.
        assertTrue(Files.readString(run.resolve("config/grimwake-hollow-sign.properties")).contains("motion=false"));
        // The second toggle is checked only in memory.
        console.run("/hollow sign motion");
        assertTrue(HollowHarvestSignClient.motionForTests());
    }
}
