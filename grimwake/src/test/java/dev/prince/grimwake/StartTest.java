/*
 * Runs the cap command on an operator's console server and checks what CharacterStore keeps. A
 * valid cap is saved under Capacity.originKey, and a non-integer is rejected by the parser while
 * the stored cap stays at 1. The short quoted form works under both /grimwake and /grimwake admin,
 * and the later call wins: 3, then 2.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the mod the way the console does, and runs an operator's command through it. */
class StartTest {
    @TempDir Path run;

    @Test
    void capCommandSavesTheCapAndRejectsANonNumber() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        console.join("Steve", 4);

        console.run("/grimwake cap origin hunter:hunter 1");
        assertTrue(console.lines.contains("[chat] Origin hunter:hunter: limit 1 saved players, including offline; existing reservations retained."),
            console.lines.toString());
        assertEquals(1, CharacterStore.get(console.server).caps.get(Capacity.originKey("hunter:hunter")));

        console.run("/grimwake cap origin hunter:hunter x");
        // Position 34 is where the parser hit x. In "grimwake cap origin hunter:hunter x", x sits
        // at index 34, which shows the command is parsed without its leading slash.
        assertTrue(console.lines.get(console.lines.size() - 1).startsWith("[chat] Expected integer at position 34"),
            console.lines.get(console.lines.size() - 1));
        assertEquals(1, CharacterStore.get(console.server).caps.get(Capacity.originKey("hunter:hunter")));

        // The short form, under /grimwake and /grimwake admin; "origin" there is the literal.
        console.run("/grimwake cap \"lich:lich\" 3");
        assertEquals("[chat] Origin lich:lich: limit 3 saved players, including offline; existing reservations retained.",
            console.lines.get(console.lines.size() - 1));
        console.run("/grimwake admin cap \"lich:lich\" 2");
        assertEquals(2, CharacterStore.get(console.server).caps.get(Capacity.originKey("lich:lich")));
        // With the literal origin and a number but no origin id, no branch of the command matches,
        // so the parser reports an unknown or incomplete command.
        console.run("/grimwake cap origin 5");
        assertTrue(console.lines.get(console.lines.size() - 1).startsWith("[chat] Unknown or incomplete command"),
            console.lines.get(console.lines.size() - 1));
    }
}
