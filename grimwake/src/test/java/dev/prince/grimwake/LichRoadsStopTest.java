/*
 * Checks that walking the Black Road force-loads a chunk and that stopping the server releases it.
 * Coordinates 1000, 1000 fall in chunk 62, 62 because 1000 divided by 16 is 62.5, rounded down;
 * that is the chunk asserted as forced.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_1923;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Black Road: a trip still open when the server stops gives back the chunk it forced. */
class LichRoadsStopTest {
    @TempDir Path run;

    @Test
    void stoppingReleasesTheOpenTripsChunk() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        class_3218 world = p.method_51469();
        assertEquals("The Black Road opens toward Old Tower.",
                LichRoads.walk(p, "tower", "Old Tower", "minecraft", 1000, 1000, "minecraft:overworld", false));
        assertTrue(world.method_17984().contains(class_1923.method_8331(62, 62)));

        // The trip is never finished before this point, so only the shutdown path can release the
        // forced chunk.
        console.stop();
        assertTrue(world.method_17984().isEmpty(), "forced " + world.method_17984());
    }
}
