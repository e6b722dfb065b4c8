/*
 * Checks the vampire hunt command's enchantment bonus. A zombie-type entity is spawned four blocks
 * from Steve and given the bso.target tag. A Sharpness III sword goes in Steve's off hand, and
 * /grimwake_hunt_enchants is run. The result is read from Steve's vh.damage score.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The vampire's hunt: the offhand weapon's enchantment bonus against the one marked target goes to vh.damage. */
class VampireHuntEnchantsTest {
    @TempDir Path run;

    @Test
    void sharpnessSwordAddsItsBonusAgainstTheTarget() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 2);
        p.method_5808(0.5, 64, 0.5, 0, 0);
        class_1297 target = class_1299.field_6051.method_5883(p.method_51469());
        target.method_5808(0.5, 64, 4.5, 0, 0);
        // This tag is what marks the entity as the hunt's one target.
        target.method_5780("bso.target");
        p.method_51469().method_8649(target);
        class_2995 board = console.server.method_3845();
        // The vh.damage objective is created before the command runs, so Steve's score in it can
        // be read afterwards.
        class_266 damage = board.method_1168("vh.damage", class_274.field_1468, class_2561.method_43470("vh.damage"), class_274.class_275.field_1472);
        class_1799 sword = new class_1799(class_1802.field_8371);
        // The sword is enchanted with the enchantment field_9118 at level 3.
        class_1890.method_8214(Map.of(class_1893.field_9118, 3), sword);
        // Hand field_5810 is the off hand, the hand the hunt reads the weapon from.
        p.method_6122(class_1268.field_5810, sword);

        console.run("/grimwake_hunt_enchants");
        // Sharpness III: 1 at the first level and half a point for each of the two above, times 100.
        assertEquals(200, board.method_1180("Steve", damage).method_1126());
    }
}
