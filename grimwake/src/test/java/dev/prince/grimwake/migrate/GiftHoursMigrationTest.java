package dev.prince.grimwake.migrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.gift.GiftOrb;
import dev.prince.grimwake.gift.MigrateGiftAccess;
import java.nio.file.Path;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The gift_hours rule backfills the gift orb's counter from the gifted player's play time. */
class GiftHoursMigrationTest {
    @TempDir Path run;

    @Test
    void runRaisesTheGiftCounterToThePlayTime() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join(GiftOrb.NAME, 4);
        console.run("tick 100");
        // As in a world from before the gift counter: the player has played, the counter holds nothing.
        MigrateGiftAccess.setForTests(console.server, p.method_5667(), -1);
        console.run("/grimwake_migrate run " + GiftOrb.NAME + " force");
        assertTrue(console.lines.contains("[chat] " + GiftOrb.NAME
            + ": gift orb hour counter (ticks) 0 -> 100 (0 h 0 min played before the gift counted)"), console.lines.toString());
        assertEquals(100, MigrateGiftAccess.played(console.server, p.method_5667()));
    }
}
