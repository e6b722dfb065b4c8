/*
 * Picks the Sculk Initiate through the chooser and has the operator make the Cthulhu offer. The
 * test then uses the board's "become" button and expects the origin to be rewritten. The welcome
 * line reports how many Abyss and Growth points carried over, which is 0 each for a fresh pick.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.worldmenu.WorldMenus;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Sculk Initiate picked through the chooser takes the operator's offer with Origins not loaded. */
class CthulhuMigrationTest {
    @TempDir Path run;

    @Test
    void becomeConvertsASculkInitiateWithoutOrigins() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        Chooser.pick(console, "Sculk Initiate");
        console.run("/grimwake cthulhu offer Steve");
        assertTrue(CthulhuMigration.offerOpen(p));
        // The offer board is given five ticks to appear before its button is looked up.
        for (int i = 0; i < 5; i++) console.tick();
        // This simulates using the first entity of the "become" button, which accepts the open
        // offer.
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
            WorldMenus.get(p).findButton("become").entities().get(0), null);
        assertTrue(console.lines.contains("[chat] Welcome, child of the deep. 0 Abyss and 0 Growth points came with you."),
            console.lines.toString());
        assertEquals("cthulhu:child_of_cthulhu", CharacterStore.get(console.server).player(p.method_5667()).origin);
    }
}
