package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A lock left by a session that crashed turns Anti-Lag on at the next join, and says so. */
class CrashWatchTest {
    @TempDir Path run;

    @Test
    void joinAfterCrashTurnsAntiLagOn() throws Exception {
        Path lock = run.resolve("config/grimwake_reborn/session.lock");
        Files.createDirectories(lock.getParent());
        Files.writeString(lock, "1");
        Console console = new Console(true, run, line -> {}).start();
        console.join("Steve", 0);
        assertTrue(Performance.enabled);
        assertTrue(console.lines.contains("[chat] Your game crashed last time, so Anti-Lag got turned on. "
                + "Turn it off in the Anti-Lag menu whenever."), String.join("\n", console.lines));
    }
}
