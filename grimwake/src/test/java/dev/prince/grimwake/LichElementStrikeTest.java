/*
 * Starts a console server, places a zombie three blocks from a level 2 player, runs the Lich
 * element command and checks that the zombie's health fell. Health is read before the command and
 * compared after one server tick, so any drop counts, however small.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Lich's element strike: the follow-up hit of the mod's own element damage type takes the target's health. */
class LichElementStrikeTest {
    @TempDir Path run;

    @Test
    void elementCommandStrikesTheZombie() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 2);
        p.method_5808(0.5, 64, 0.5, 0, 0);
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        zombie.method_5808(0.5, 64, 3.5, 0, 0);
        p.method_51469().method_8649(zombie);
        float before = zombie.method_6032();

        // The @e selector takes every entity, the player as well, but only the zombie's health is
        // checked.
        console.run("/grimwake lich element @e");
        console.tick();
        assertTrue(zombie.method_6032() < before, "health " + zombie.method_6032() + " of " + before);
    }
}
