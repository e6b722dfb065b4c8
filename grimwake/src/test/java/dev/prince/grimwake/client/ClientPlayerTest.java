/*
 * Checks that what the server does for its player shows on the client's own player. Setting
 * bso.phase and bso.mode to 1 and ticking must bring one vampire flock and one active hunt into
 * the client counters. The player is then made a confirmed, awakened Hollow Harvest origin
 * straight through the two stores. After just over IDLE_TICKS ticks, the client must hide that
 * player.
 */
package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.HollowHarvestOrigin;
import dev.prince.grimwake.HollowHarvestStillness;
import dev.prince.grimwake.HollowHarvestStore;
import java.nio.file.Path;
import net.minecraft.class_2561;
import net.minecraft.class_269;
import net.minecraft.class_274;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's own player is the server's player on the client: effects the server sends for it show there. */
class ClientPlayerTest {
    @TempDir Path run;

    @Test
    void vampireFlockAndHuntShowAndAStillHollowHarvestPlayerIsHidden() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        class_269 board = p.method_7327();
        // The scores go on the board reached from the player, the same board the ticks then read.
        score(board, "bso.phase", 1);
        score(board, "bso.mode", 1);
        // Twenty ticks give the server time to send both effects and the client time to count
        // them.
        for (int i = 0; i < 20; i++) console.tick();
        assertEquals(1, VampireGeoClient.flocksForTests());
        assertEquals(1, VampireHuntClient.activeForTests());

        // Writing the stores directly skips the chooser and its request gate. The origin and the
        // confirmed flag are both needed here.
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = HollowHarvestOrigin.ID;
        c.confirmed = true;
        HollowHarvestStore.get(console.server).player(p.method_5667()).awakened = true;
        // The cap command with -1 runs before the stillness check.
        console.run("/grimwake cap origin " + HollowHarvestOrigin.ID + " -1");
        p.method_24830(true);
        // Right after the setup the player is still shown, so the hiding below comes from idling.
        assertFalse(HollowHarvestStillnessClient.hidden(console.minecraft.field_1724));
        // The loop runs IDLE_TICKS + 1 times because of <=. If IDLE_TICKS were 100, it would run
        // 101 ticks.
        for (int i = 0; i <= HollowHarvestStillness.IDLE_TICKS; i++) console.tick();
        assertTrue(HollowHarvestStillnessClient.hidden(console.minecraft.field_1724));
    }

    /**
     * Each call builds a new objective with its name as the display text, then sets Steve's score
     * on it.
     */
    private static void score(class_269 board, String name, int value) {
        board.method_1180("Steve", board.method_1168(name, class_274.field_1468, class_2561.method_43470(name),
            class_274.class_275.field_1472)).method_1128(value);
    }
}
