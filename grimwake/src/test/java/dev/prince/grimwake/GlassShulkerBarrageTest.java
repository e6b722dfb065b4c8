/*
 * Makes the player a confirmed Crystal Reliquary, puts a zombie six blocks off on z, then drives
 * the /grimwakeglass commands. lock reports the prey with a 30s window, barrage reports eight orbs
 * and leaves food at 16, forty ticks later the zombie has lost health, and a second barrage is
 * refused with a recovery message.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1642;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Crystal Reliquary's barrage from its commands: a locked prey, four food points spent, eight orbs that land. */
class GlassShulkerBarrageTest {
    @TempDir Path run;

    @Test
    void lockedPreyTakesTheEightfoldConvergence() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        console.run("/grimwake cap origin " + GlassShulker.ORIGIN + " -1");
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = GlassShulker.ORIGIN;
        c.confirmed = true;
        p.method_5808(0, 64, 0, 0, 0);
        class_1642 zombie = (class_1642) class_1299.field_6051.method_5883(p.method_51469());
        zombie.method_5808(0, 64, 6, 0, 0);
        p.method_51469().method_8649(zombie);
        // Health is read before any command, so the later comparison can only show damage done
        // after the barrage.
        float health = zombie.method_6032();

        console.run("/grimwakeglass lock");
        assertEquals("[action bar] Prism locked: entity.minecraft.zombie (30s)", last(console));
        console.run("/grimwakeglass barrage");
        assertEquals("[action bar] Eightfold Convergence: eight orbs, 5.0 base damage each.", last(console));
        // Food of 16 after the barrage, with the four points the class comment names, puts the
        // level before it at 20.
        assertEquals(16, p.method_7344().method_7586());
        console.run("tick 40");
        assertTrue(zombie.method_6032() < health);
        console.run("/grimwakeglass barrage");
        assertTrue(last(console).startsWith("[action bar] Eightfold Convergence recovers in "), last(console));
    }

    private static String last(Console console) {
        return console.lines.get(console.lines.size() - 1);
    }
}
