/*
 * Raises the moon from the secondary key with 800 Abyss, then lands a 100-damage zombie hit on its
 * owner. The hit must report no damage taken, leave exactly 1 health, and mark the owner as
 * mending in CthulhuEye.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Eye's Imperfect Mercy: inside their raised moon, a lethal hit on the child of Cthulhu is held off at 1 health. */
class CthulhuMercyTest {
    @TempDir Path run;

    @Test
    void lethalHitInsideTheMoonStartsTheMercy() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "cthulhu:child_of_cthulhu";
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);
        console.run("/patron grant 1000");
        console.run("/eldritch admin abyss 800");
        console.run("/grimwake_cthulhu key secondary");
        // On failure, the last three console lines are shown so the reason the moon failed to rise
        // is visible.
        assertNotNull(CthulhuDomains.of(p), console.lines.subList(console.lines.size() - 3, console.lines.size()).toString());
        console.run("tick 5");

        // The zombie only supplies the attacker of the damage source; it is spawned one block
        // away.
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302, class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        zombie.method_5808(1.5, 64, 0.5, 0, 0);
        p.method_51469().method_8649(zombie);
        // A false result shows the hit was refused as a whole, not merely reduced.
        assertFalse(p.method_5643(p.method_48923().method_48812(zombie), 100f));
        assertEquals(1f, p.method_6032());
        assertTrue(CthulhuEye.mending(p.method_5667()));
    }
}
