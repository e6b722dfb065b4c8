package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_1714;
import net.minecraft.class_3222;
import net.minecraft.class_4862;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An active Hunter's shortcuts: the forge table and smithing screens, and a bounty offered from the world's spawns, in the plains. */
class HunterShortcutsTest {
    @TempDir Path run;

    @Test
    void tableAndSmithingOpenTheirHandlersAndABountyIsOffered() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        console.run("/hunter table");
        assertInstanceOf(class_1714.class, p.field_7512);
        console.run("/hunter smithing");
        assertInstanceOf(class_4862.class, p.field_7512);

        console.run("/hunter bounty skip");
        console.run("tick 40");
        console.run("/hunter bounty");
        String offer = console.lines.get(console.lines.size() - 1);
        assertTrue(offer.startsWith("[chat] A bounty offer is waiting · entity.minecraft."), offer);
        // The place is the biome of the target's spot, by its key's translation.
        assertTrue(offer.contains(", biome.minecraft.plains. [Accept]"), offer);
    }
}
