package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A client run's skin check reads the own player list entry through the mod's accessor, named by the refmap. */
class SkinRecoveryTest {
    @TempDir Path run;

    @Test
    void skinCheckReachesThePlayerListEntryThroughTheRefmap() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
        console.tick();
        // The first check is due 5 s after the first tick; it reads texturesLoaded, the game's field_3740.
        Thread.sleep(5_100);
        assertDoesNotThrow(() -> { for (int i = 0; i < 200; i++) console.tick(); });
        // Textures not loaded yet are pending, not broken: no fetch was started.
        assertEquals("", SkinRecovery.status);
    }
}
