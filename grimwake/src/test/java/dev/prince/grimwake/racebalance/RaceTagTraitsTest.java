/*
 * Calls RaceTraits directly, the way the damage and mining mixins do, for one shared player set up
 * once as a confirmed hunter; each test sets c.body to pick the race. amount() runs
 * RaceTraits.begin and then RaceTraits.amount on a damage source built from the world, and
 * mining() gets a block state and a base speed. A body that is missing from the shipped catalog is
 * added for a single test, and the catalog is put back in finally.
 */
package dev.prince.grimwake.racebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.Catalog;
import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import java.util.stream.Stream;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1667;
import net.minecraft.class_2246;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_8111;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Race traits that go by the game's tags: fire, freezing, falls and arrows in a hit; the overworld's base stone in mining. */
class RaceTagTraitsTest {
    @TempDir static Path run;
    static Console console;
    static class_3222 p;
    static CharacterStore.Character c;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
        p = console.join("Steve", 0);
        c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);
    }

    @Test
    void piglinsHalveFireSkeletonsShrugOffColdAndFallsAndTheirFarArrowsHitHarder() {
        c.body = "piglin";
        // For the piglin body, 10 damage of this source type comes out as 5, half.
        assertEquals(5f, amount(p, source(p, class_8111.field_42335, null, null), 10f), 1e-4);

        c.body = "skeleton";
        // For the skeleton, this type is cut to 0 and the next type to 8, a fifth off 10.
        assertEquals(0f, amount(p, source(p, class_8111.field_42354, null, null), 10f));
        assertEquals(8f, amount(p, source(p, class_8111.field_42345, null, null), 10f), 1e-4);
        // The skeleton's own arrow: 10% more from 16 blocks away than from 8.
        class_1309 near = zombie(p, 8.5), far = zombie(p, 16.5);
        class_1667 arrow = new class_1667(p.method_51469(), p);
        float close = amount(near, source(p, class_8111.field_42321, arrow, p), 10f);
        // The same arrow and the same 10 damage are used for both; if close comes out as 10, the
        // far hit must be 11, within 0.001.
        assertEquals(close * 1.10f, amount(far, source(p, class_8111.field_42321, arrow, p), 10f), 1e-3);
    }

    @Test
    void goblinTradersMineStoneFaster() {
        // The shipped catalog holds no goblin trader body; it is added as a fuller catalog lists it.
        Catalog.Definitions shipped = Catalog.definitions;
        // The goblin trader copies every stat from the zombie body and changes only its id, race,
        // name and entity id.
        Catalog.Body zombie = Catalog.body("zombie");
        Catalog.definitions = new Catalog.Definitions(shipped.origins(), Stream.concat(shipped.bodies().stream(),
                Stream.of(new Catalog.Body("goblin_trader", "goblin", "Goblin Trader", "minecraft:zombie", zombie.health(), zombie.speed(),
                        zombie.armor(), zombie.melee(), zombie.ranged(), zombie.sunDamage(), zombie.sunSlow(), zombie.requires(),
                        false, zombie.combat(), zombie.benefits()))).toList());
        try {
            // RaceMiningMixin hands the breaking speed to RaceTraits.mining.
            c.body = "goblin_trader";
            // A base speed of 8 becomes 9.2, 15% more, on the first block state, and stays 8 on
            // the second.
            assertEquals(9.2f, RaceTraits.mining(p, class_2246.field_10340.method_9564(), 8f), 1e-4);
            assertEquals(8f, RaceTraits.mining(p, class_2246.field_10431.method_9564(), 8f));
        } finally {
            // Catalog.definitions is static, so putting the shipped definitions back in finally
            // keeps the added body out of later tests even when an assert fails.
            Catalog.definitions = shipped;
        }
    }

    /** What RaceDamageMixin's damage hook does with the hit's amount. */
    private static float amount(class_1309 target, class_1282 source, float amount) {
        return RaceTraits.amount(RaceTraits.begin(target, source), source, amount);
    }

    private static class_1282 source(class_3222 p, class_5321 type, net.minecraft.class_1297 direct, net.minecraft.class_1297 attacker) {
        return p.method_51469().method_48963().method_48797(type, direct, attacker);
    }

    private static class_1309 zombie(class_3222 p, double z) {
        class_1309 zombie = (class_1309) class_1299.field_6051.method_5883(p.method_51469());
        zombie.method_5808(0.5, 64, z, 0, 0);
        p.method_51469().method_8649(zombie);
        return zombie;
    }
}
