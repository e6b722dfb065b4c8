/*
 * Checks two traits of a Child of Cthulhu. First, the Dry Spell modifier appears only after the
 * biome at the player's spot becomes badlands. Second, inside the raised moon, a magic hit that
 * would be lethal without armour is held at 1 health.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_8111;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The child of Cthulhu in the badlands has its Dry Spell; inside its moon the Mercy reads a magic hit as passing armour. */
class CthulhuDryAndMagicTest {
    @TempDir Path run;

    @Test
    void badlandsAreDryAndAMagicHitPassesArmourToTheMercy() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "cthulhu:child_of_cthulhu";
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);
        console.run("/patron grant 1000");
        // The first 20 ticks, outside badlands, must leave no Dry Spell modifier.
        console.run("tick 20");
        assertFalse(drySpell(p));
        // Only the block at the player's feet is set to badlands, which is enough for the next 20
        // ticks to add the modifier.
        p.method_51469().setBiome(new class_2338(0, 64, 0), class_5321.method_29179(class_7924.field_41236, new class_2960("badlands")));
        console.run("tick 20");
        assertTrue(drySpell(p));

        console.run("/eldritch admin abyss 800");
        // The secondary key raises the moon, paid from 800 Abyss.
        console.run("/grimwake_cthulhu key secondary");
        assertNotNull(CthulhuDomains.of(p));
        console.run("tick 5");
        // Armour is set to 20, so a 21 hit would count as lethal only if it passes through armour.
        p.method_5996(class_5134.field_23724).method_6192(20);
        // 21 is lethal only unarmoured; magic is one of the game's bypasses_armor types.
        assertFalse(p.method_5643(p.method_48923().method_48796(class_8111.field_42349, null), 21f));
        assertEquals(1f, p.method_6032());
    }

    /**
     * Matches the modifier by its name "Dry Spell" among those on the attribute.
     */
    private static boolean drySpell(class_3222 p) {
        return p.method_5996(class_5134.field_23721).method_6195().stream().anyMatch(m -> m.method_6185().equals("Dry Spell"));
    }
}
