/*
 * Checks that a cod's soul, bound into a sword, is summoned into the water by the player and that
 * dismissing it clears the sword's curse. A 13 by 13 pool, three blocks deep, is built around the
 * player. A cod is spawned in front of the player, webbed, and captured. The sword is bound
 * through the journal's scores and two choose commands. The first /grimwake_soul summons the cod,
 * checked by its action bar line and its exact position. After some ticks, a second use while
 * sneaking dismisses it. The test then reads the held sword's NBT to check that binding_curse is
 * gone.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.HunterForgeBinding;
import dev.prince.grimwake.HunterWebArrows;
import java.nio.file.Path;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A water creature's soul, summoned from its Sinbound weapon, is set down in the water beside the player. */
class WaterSoulSummonTest {
    /**
     * An instance field, so this test gets its own folder and server.
     */
    @TempDir Path run;

    @Test
    void codSoulIsSummonedIntoWater() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 2);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        // A pool three blocks deep over a floor, the player standing in it.
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) {
            // The floor is at y 63, with water from y 64 to 66, across x and z from -6 to 6.
            p.method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10009.method_9564());
            for (int y = 64; y < 67; y++) p.method_51469().method_8501(new class_2338(x, y, z), class_2246.field_10382.method_9564());
        }
        // The player stands in the water at the pool's centre, facing +z with yaw 0.
        p.method_5808(0.5, 64, 0.5, 0, 0);

        // A webbed cod in view is subdued, then sealed into the held sword on the journal's binding pages.
        class_1309 cod = (class_1309) class_1299.field_6070.method_5883(p.method_51469());
        // Placed at y 65.5, mid-pool, five blocks along +z in front of the player.
        cod.method_5808(0.5, 65.5, 5.5, 0, 0);
        p.method_51469().method_8649(cod);
        // Hit MAX times before the capture command.
        for (int i = 0; i < HunterWebArrows.MAX; i++) HunterWebArrows.hit(null, p, cod);
        console.run("/grimwake_hunter_subdue capture");
        // The sword in hand is the item the cod's soul is sealed into.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8802));
        score(p, "ht.ui", p.method_5820(), 1);
        score(p, "ht.page", p.method_5820(), HunterForgeBinding.SPLIT);
        console.run("/grimwake_hunter_forge render");
        // Choices at offsets 5 then 7 from BASE, each followed by choose; the binding is forged
        // after the second.
        score(p, "ht.tmp", "#choice", HunterForgeBinding.BASE + 5);
        console.run("/grimwake_hunter_forge choose");
        score(p, "ht.tmp", "#choice", HunterForgeBinding.BASE + 7);
        console.run("/grimwake_hunter_forge choose");
        assertTrue(console.lines.stream().anyMatch(l -> l.startsWith("[chat] Pride forged.")), console.lines.toString());

        // With the sword bound and the player not sneaking, this use summons the soul.
        console.run("/grimwake_soul");
        assertTrue(console.lines.contains("[action bar] entity.minecraft.cod: summoned, following close. Key: roam \u00b7 Shift + key: dismiss."),
                console.lines.toString());
        // The nearest ring's first spot, two blocks east, in the water.
        assertEquals(new class_243(2.5, 64, 0.5), p.method_51469().method_14190(cod.method_5667()).method_19538());

        // Dismissed with Shift + key, the sword loses the binding curse it got for the summon.
        for (int i = 0; i < 6; i++) console.tick();
        // Sneaking makes the next /grimwake_soul a dismiss instead of a roam toggle.
        p.method_5660(true);
        console.run("/grimwake_soul");
        assertTrue(console.lines.contains("[action bar] entity.minecraft.cod: dismissed."), console.lines.toString());
        // Reads the held sword's NBT as a string; the message shows the NBT if the curse is still
        // there.
        assertFalse(p.method_6047().method_7969().toString().contains("binding_curse"), p.method_6047().method_7969().toString());
    }

    private static void score(class_3222 p, String objective, String holder, int value) {
        class_2995 board = p.method_5682().method_3845();
        class_266 o = board.method_1170(objective);
        if (o == null) o = board.method_1168(objective, class_274.field_1468, class_2561.method_43470(objective), class_274.class_275.field_1472);
        // Sets the score for the given holder, which may be the player's name or the #choice
        // holder.
        board.method_1180(holder, o).method_1128(value);
    }
}
