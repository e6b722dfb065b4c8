package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_310;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A refresh on joining a world resets the caches, and Anti-Lag stays as the player set it. */
class AntiLagRefreshTest {
    @TempDir Path run;

    @Test
    void joinRefreshKeepsAntiLagOn() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        console.join("Steve", 0);
        if (!Performance.enabled) Performance.toggle();
        Performance.refresh(class_310.method_1551(), "join", 3);
        assertTrue(Performance.enabled, Performance.status());
    }
}
