/*
 * Runs /grimwake accessory as a player joined at 0, then checks the listing and the replies for
 * turning on an always-shown accessory and a dusk-to-dawn one.
 */
package dev.prince.grimwake.geo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /grimwake accessory: one row a toggle, and dusk to dawn only for the night accessories. */
class AccessoryCommandsTest {
    @TempDir Path run;

    @Test
    void listHasOneRowAToggleAndOnlyNightOnesShowFromDuskToDawn() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        console.join("Steve", 0);
        // The listing arrives as one chat line with one row per toggle, each row giving its state
        // and limits.
        console.run("/grimwake accessory");
        // The five neck flames share one toggle.
        assertEquals("[chat] Your accessories:\n Bat Wreath (halo): on, dusk to dawn, vampire only"
                + "\n Shoulder Spirits (shroud): on, lich only\n Neck Flame (neckflame): on", last(console));
        console.run("/grimwake accessory neckflame on");
        assertEquals("[chat] Neck Flame on.", last(console));
        console.run("/grimwake accessory halo on");
        // Only the reply for a dusk-to-dawn accessory adds when it shows.
        assertEquals("[chat] Bat Wreath on. It shows from dusk to dawn.", last(console));
    }

    private static String last(Console console) {
        return console.lines.get(console.lines.size() - 1);
    }
}
