/*
 * Repeats the /visit flow with Alex standing inside a two-deep pool. It checks that the acceptance
 * still sets Steve down on the block beside Alex rather than refusing or moving him elsewhere. The
 * offer, the acceptance through Alex's command source, and the 140-tick wait match the dry visit
 * test, so only the water differs.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /visit to a host standing in water: the traveller may be set down in the water beside them. */
class VisitWaterTest {
    @TempDir Path run;

    @Test
    void aHostInWaterTakesTheTravellerIntoTheWater() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 alex = console.join("Alex", 0);
        class_3222 steve = console.join("Steve", 4);
        // A pool two blocks deep over a floor.
        for (int x = -3; x <= 3; x++) for (int z = -3; z <= 3; z++) {
            alex.method_51469().method_8501(new class_2338(100 + x, 63, 100 + z), class_2246.field_10009.method_9564());
            // Water fills y 64 and 65 over every floor block, so Alex's feet at y 64 and the block
            // above are both in water.
            for (int y = 64; y < 66; y++) alex.method_51469().method_8501(new class_2338(100 + x, y, 100 + z), class_2246.field_10382.method_9564());
        }
        alex.method_5808(100.5, 64, 100.5, 0, 0);
        steve.method_5808(0.5, 64, 0.5, 0, 0);

        console.run("/visit enable");
        console.run("/visit Alex");
        // As in the dry test, the acceptance must carry Alex's own command source.
        console.server.method_3734().method_44252(alex.method_5671(), "/visit accept Steve");
        for (int i = 0; i < 140; i++) console.tick();
        assertTrue(console.lines.contains("[chat] The way opens. You stand beside Alex."), console.lines.toString());
        // The traveller lands on the same block as in the dry test, one step along +z from the
        // host, even though that block is water.
        assertEquals(new class_2338(100, 64, 101), steve.method_24515());
    }
}
