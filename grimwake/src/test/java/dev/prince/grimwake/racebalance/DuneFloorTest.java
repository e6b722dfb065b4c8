package dev.prince.grimwake.racebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Floors go by block ids: a husk on sand runs faster than on another block, and soul sand reads as soul_sand. */
class DuneFloorTest {
    @TempDir Path run;

    @Test
    void sandAndSoulSandAreKnownByTheirIds() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        // The shipped catalog holds no husk body; it is added as a fuller catalog lists it, a zombie.
        Catalog.Definitions shipped = Catalog.definitions;
        Catalog.Body zombie = Catalog.body("zombie");
        Catalog.definitions = new Catalog.Definitions(shipped.origins(), Stream.concat(shipped.bodies().stream(),
                Stream.of(new Catalog.Body("husk", zombie.race(), "Husk", "minecraft:husk", zombie.health(), zombie.speed(),
                        zombie.armor(), zombie.melee(), zombie.ranged(), zombie.sunDamage(), zombie.sunSlow(), zombie.requires(),
                        false, zombie.combat(), zombie.benefits()))).toList());
        try {
            class_3222 p = console.join("Steve", 0);
            CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
            c.origin = "hunter:hunter";
            c.body = "husk";
            c.confirmed = true;
            class_2338 floor = new class_2338(0, 63, 0);
            p.method_51469().method_8501(floor, class_2246.field_10009.method_9564());
            p.method_5808(0.5, 64, 0.5, 0, 0);
            for (int i = 0; i < 20; i++) console.tick();
            double off = speed(p);
            p.method_51469().method_8501(floor, class_2246.field_10102.method_9564());
            for (int i = 0; i < 20; i++) console.tick();
            assertEquals(off + 0.08, speed(p), 1e-9);

            // The soul sand valley body's full pace on soul sand asks this of the floor.
            p.method_51469().method_8501(floor, class_2246.field_10114.method_9564());
            assertEquals("soul_sand", RaceTraits.floor(p));
        } finally {
            Catalog.definitions = shipped;
        }
    }

    private static double speed(class_3222 p) {
        var modifier = p.method_5996(class_5134.field_23719).method_6199(RaceTraits.SPEED);
        return modifier == null ? 0 : modifier.method_6186();
    }
}
