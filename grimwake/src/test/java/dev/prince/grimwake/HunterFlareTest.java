/*
 * Runs the Hunter flare command on a started console three times: once before the player is a
 * Hunter, once as a confirmed Hunter with a zombie placed 24 blocks south, and once during the
 * cooldown. Between the second and third runs it counts ticks so that health is read just before
 * the first bite, on the bite itself, and after the last bite. The tick counts in the loops only
 * line up with the flare's travel time, HunterFlare.GAP and HunterFlare.BITES as the assertions
 * assume.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hunter's flare through its command: the three visuals, the hound bites on their ticks, the cooldown. */
class HunterFlareTest {
    @TempDir Path run;

    @Test
    void flareMarksPreyHoundsBiteOnTheirTicksAndCoolsDown() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        console.run("/grimwake_hunter_flare");
        // Until origin and confirmed are set on the character, the command only answers with this
        // refusal.
        assertEquals("[action bar] Flare requires an active Hunter.", last(console));

        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        p.method_5808(0, 64, 0, 0, 0);
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        zombie.method_5808(0, 64, 24, 0, 0);
        p.method_51469().method_8649(zombie);
        float health = zombie.method_6032();
        // Clearing the recorded sends here makes the filter below see only packets sent by the
        // marking run, not anything sent while joining or refusing.
        Wire.SENT.clear();

        console.run("/grimwake_hunter_flare");
        assertEquals("[action bar] Flare: 1 prey marked. 25s cooldown.", last(console));
        List<Wire.Sent> sent = Wire.SENT.stream().filter(s -> s.channel().equals(HunterFlare.VISUAL)).toList();
        // The first byte of each visual packet tells the three apart, and they must arrive in the
        // order 0, 1, 2.
        assertEquals(List.of(0, 1, 2), sent.stream().map(s -> (int) s.bytes()[0]).toList());

        // The flare travels ceil(23.8 / 2) = 12 ticks; the first bite lands 6 ticks after the light.
        for (int i = 0; i < 17; i++) console.tick();
        // Seventeen ticks after the command, the zombie's health must not have changed: the 12
        // travel ticks plus 6 put the first bite on the 18th tick.
        assertEquals(health, zombie.method_6032());
        console.tick();
        assertEquals(health - HunterFlare.BITE_DAMAGE, zombie.method_6032(), 1e-4);
        // Two more gaps after the first bite must bring the loss to BITES × BITE_DAMAGE, so the
        // remaining bites land GAP ticks apart.
        for (int i = 0; i < 2 * HunterFlare.GAP; i++) console.tick();
        assertEquals(health - HunterFlare.BITES * HunterFlare.BITE_DAMAGE, zombie.method_6032(), 1e-4);

        console.run("/grimwake_hunter_flare");
        // The cooldown started at 25s, and the ticks run since then show it as 24s; startsWith
        // lets the line carry more text after that.
        assertTrue(last(console).startsWith("[action bar] Flare cooldown: 24s."), last(console));
    }

    /**
     * Reads the newest console line; it throws if the console has printed nothing yet.
     */
    private static String last(Console console) {
        return console.lines.get(console.lines.size() - 1);
    }
}
