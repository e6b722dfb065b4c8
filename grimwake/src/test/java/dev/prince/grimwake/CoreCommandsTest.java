/*
 * Starts one console server with one player and runs each core command once, then checks the saved
 * state in CharacterStore, the packets recorded in Wire.SENT and the chat lines the commands
 * produced.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The core's operator commands, as the started mod answers them. */
class CoreCommandsTest {
    @TempDir Path run;

    @Test
    void operatorCommandsGiveTheModsOwnResults() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        console.join("Steve", 4);
        // SENT is cleared after the join so the later check on the SYNC channel passes only if
        // /grimwake menu sent it, not anything sent while joining.
        Wire.SENT.clear();

        console.run("/grimwake lock hunter:hunter true");
        assertTrue(CharacterStore.get(console.server).locked.contains("hunter:hunter"));
        console.run("/grimwake cap race skeleton 2");
        assertEquals(2, CharacterStore.get(console.server).raceCaps.get("skeleton"));
        // A race the mod does not know is refused with a reply that names it, found by the
        // containsAll check at the end.
        console.run("/grimwake cap race nosuchrace 2");
        console.run("/grimwake raceMultiplier 1.5");
        assertEquals(1.5, CharacterStore.get(console.server).raceMultiplier);
        console.run("/grimwake menu");
        assertTrue(Wire.SENT.stream().anyMatch(s -> s.channel().equals(Grimwake.SYNC)));
        console.run("/grimwake origins list");
        console.run("/lichbookmarks");
        console.run("/visit help");
        console.run("/grimwake accessory");
        // The accessory listing is the last command run, so its reply is the last line;
        // containsAll then checks the other replies in any order.
        assertTrue(console.lines.get(console.lines.size() - 1).startsWith("[chat] Your accessories:\n Bat Wreath (halo): on"),
                console.lines.toString());
        assertTrue(console.lines.containsAll(List.of("[chat] Origin availability updated.",
                "[chat] Race skeleton: limit 2 saved players, including offline; existing reservations retained.",
                "[chat] Unknown race family: nosuchrace", "[chat] Race difficulty multiplier saved.",
                "[chat] Steve: no origin | unlocked | none (picking) | no history yet",
                "[chat] Only an active living Lich can open Bookmarks.", "[chat] State: SEALED")), console.lines.toString());
    }
}
