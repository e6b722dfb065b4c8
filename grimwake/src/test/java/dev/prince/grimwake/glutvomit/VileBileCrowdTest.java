package dev.prince.grimwake.glutvomit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.class_1642;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Vile Bile in a crowd: the nearest bodies on the stream are the ones coated. */
class VileBileCrowdTest {
    @TempDir Path run;

    @Test
    void aCrowdedSprayCoatsTheNearestBodies() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        VileBileTest.gluttony(console);
        class_3218 world = p.method_51469();
        double x = p.method_23317(), y = p.method_23318(), z = p.method_23321();
        p.method_5808(x, y, z, 0, 0);
        // Sixteen bodies further down the stream stand there first; one more steps in close.
        for (int i = 0; i < VileBile.MAX_HITS; i++) VileBileTest.zombie(world, x, y, z + 6);
        class_1642 near = VileBileTest.zombie(world, x, y, z + 2);
        VileBileTest.score(console, "ry.bonus").method_1128(500);

        console.run("/grimwake_vile_bile");
        assertEquals(1, AcidCoats.stacksForTests(near));
    }
}
