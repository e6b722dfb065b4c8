/*
 * Checks that the Hunter gets kill credit for a zombie they hit first, even when the killing hit
 * has no attacker. The player hits the zombie for 1, one tick passes, and then an attacker-less
 * source deals 1000. The hunt record for the player must then show one kill, and chat must have
 * announced a new quarry with the hunt meter.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.hunterfix.HunterFixState;
import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Kill credit: a zombie the Hunter hit that then dies of a hit with no attacker still counts toward the hunt. */
class HunterKillCreditTest {
    @TempDir Path run;

    @Test
    void zombieHitByTheHunterThatDiesOfMagicCountsTowardTheHuntMeter() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        // The zombie is placed three blocks from the player, close enough for a melee hit.
        zombie.method_5808(0.5, 64, 3.5, 0, 0);
        p.method_51469().method_8649(zombie);

        // The first hit is from the player and does little damage, so the zombie survives and the
        // Hunter is recorded as its attacker.
        zombie.method_5643(p.method_48923().method_48802(p), 1f);
        // A tick between the two hits means the death comes on a later tick than the player's hit.
        console.tick();
        // This source names no attacker, and 1000 damage kills the zombie outright, so any credit
        // can only come from the earlier hit.
        zombie.method_5643(p.method_48923().method_48831(), 1000f);
        assertEquals(1, HunterFixState.get(console.server).hunt(p.method_5667()).kills);
        // The chat line must start with the quarry prefix and mention the hunt meter; the quarry's
        // name is not checked.
        assertTrue(console.lines.stream().anyMatch(l -> l.startsWith("[chat] New quarry: ") && l.contains("hunt meter")), console.lines.toString());
    }
}
