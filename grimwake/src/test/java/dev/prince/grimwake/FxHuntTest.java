/*
 * Spawns two zombies six blocks apart on x, builds a wall of field_10009 at x = 3 between them,
 * and runs /grimwake_fx hunt with the first zombie's method_5845() and 12. With the wall standing,
 * no target is set; after the wall blocks are replaced by field_10124, the same command makes the
 * second zombie the first one's target.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /grimwake_fx hunt: a hunter takes the nearest enemy it can see, and none behind a wall. */
class FxHuntTest {
    @TempDir Path run;

    @Test
    void hunterTargetsTheVisibleEnemyOnly() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3218 world = console.join("Steve", 2).method_51469();
        class_1642 hunter = zombie(world, 0.5, 10.5);
        class_1642 enemy = zombie(world, 6.5, 10.5);

        // The wall spans y 64 to 66 and z 8 to 12, covering both zombies, which stand at z = 10.5
        // from y = 64 upward.
        for (int y = 64; y < 67; y++) for (int z = 8; z < 13; z++) world.method_8501(new class_2338(3, y, z), class_2246.field_10009.method_9564());
        console.run("/grimwake_fx hunt " + hunter.method_5845() + " 12");
        assertNull(hunter.method_5968());

        for (int i = 0; i < 5; i++) console.tick();
        for (int y = 64; y < 67; y++) for (int z = 8; z < 13; z++) world.method_8501(new class_2338(3, y, z), class_2246.field_10124.method_9564());
        console.run("/grimwake_fx hunt " + hunter.method_5845() + " 12");
        assertEquals(enemy, hunter.method_5968());
    }

    private static class_1642 zombie(class_3218 world, double x, double z) {
        // Each zombie gets its own entity type, built with the 0.6 by 1.95 size in the field_6302
        // group, instead of a registered one.
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302, class_4048.method_18384(0.6f, 1.95f)), world);
        zombie.method_5808(x, 64, z, 0, 0);
        world.method_8649(zombie);
        return zombie;
    }
}
