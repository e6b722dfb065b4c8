/*
 * Makes Steve a confirmed Gluttony origin and opens the sign with its command. It then runs 40
 * ticks and checks that the sign is still open and that page texts were applied at least once.
 */
package dev.prince.grimwake.gluttonysign;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Gluttony sign, opened by its command, stays open over server ticks with its page texts tilted to the leaves. */
class GluttonySignTest {
    @TempDir Path run;

    @Test
    void openSignTiltsItsPageTextsOverTicks() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = GluttonySignMenu.ORIGIN;
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);
        console.run("/gluttonysign open");
        assertTrue(GluttonySignMenu.isOpen(p));
        // The sign must stay open through forty server ticks, and by then page texts must have
        // been applied.
        console.run("tick 40");
        assertTrue(GluttonySignMenu.isOpen(p));
        assertTrue(GluttonyPageText.appliedCountForTests() > 0);
    }
}
