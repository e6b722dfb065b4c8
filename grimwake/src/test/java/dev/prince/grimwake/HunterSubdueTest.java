/*
 * Checks the Hunter's subdue capture on a console whose first argument is true, unlike the other
 * tests, because the client effect state is read at the end. A zombie is placed five blocks in
 * front of the player, and a capture with no webs is refused with a 0/5 count. After
 * HunterWebArrows.MAX web hits, capture stores the zombie, removes it from the world and grants a
 * loot-table reward. The client's puppet effect is then checked on the next tick, and it must be
 * gone after the web effect's length.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.client.HunterSubdueFxClient;
import dev.prince.grimwake.subduefix.mixin.SubdueHealthMixin;
import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1642;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hunter's subdue: a webbed zombie in view is captured into the bank and leaves the world, a reward is drawn from its loot table, and the client plays the capture. */
class HunterSubdueTest {
    @TempDir Path run;

    @Test
    void captureStoresTheWebbedZombieInViewAndTheClientPlaysIt() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);
        class_1642 zombie = (class_1642) class_1299.field_6051.method_5883(p.method_51469());
        zombie.method_5808(0.5, 64, 5.5, 0, 0);
        p.method_51469().method_8649(zombie);

        console.run("/grimwake_hunter_subdue capture");
        // With no web hits yet, capture reports how many stacks it needs.
        assertEquals("[action bar] Subdue needs 5 web stacks (0/5)", last(console));
        // Calling hit directly with a null first argument adds a stack per call without firing
        // arrows, reaching MAX stacks.
        for (int i = 0; i < HunterWebArrows.MAX; i++) HunterWebArrows.hit(null, p, zombie);
        console.run("/grimwake_hunter_subdue capture");
        // Stored counts 1 of a 5-slot bank after the first capture.
        assertTrue(console.lines.stream().anyMatch(l -> l.startsWith("[chat] Subdued ") && l.endsWith(". Stored: 1 / 5.")), console.lines.toString());
        // A captured zombie is marked removed rather than left in the world.
        assertTrue(zombie.method_31481());
        // The reward line gives a count of 3 items from the loot table.
        assertTrue(console.lines.contains("[chat] Capture reward: 3 items from this creature's loot table."), console.lines.toString());

        // The client shows the creature struggling, a puppet made from its type, until the effect ends.
        console.tick();
        // One tick after capture, the client's state text names the puppet built from the
        // creature's type.
        assertTrue(HunterSubdueFxClient.stateForTests().contains("puppet made from its type"), HunterSubdueFxClient.stateForTests());
        // LENGTH_WEB ticks plus two of margin must be enough for the effect to finish and leave no
        // active effects.
        for (int i = 0; i < HunterSubdueFx.LENGTH_WEB + 2; i++) console.tick();
        assertEquals(0, HunterSubdueFxClient.activeForTests());
    }

    @Test
    void refusalMixinNamesTheBuiltText() throws Exception {
        // The check compares the mixin's target with what HunterSubdue actually builds.
        MixinTargets.check(SubdueHealthMixin.class, HunterSubdue.class);
    }

    /**
     * Returns the newest console line; it throws when no line has been printed.
     */
    private static String last(Console console) {
        return console.lines.get(console.lines.size() - 1);
    }
}
