package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.worldmenu.WorldMenus;
import java.nio.file.Path;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that make or name the game's own entity types. */
class VanillaTypesTest {
    @TempDir Path run;

    @Test
    void cravingsNameThreeCreaturesAndTheSculkMenuOpens() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "giant:giant";
        c.confirmed = true;
        console.run("/cravings");
        String cravings = console.lines.get(console.lines.size() - 1);
        assertTrue(cravings.startsWith("[chat] CRAVINGS (new ones in 2h 0m)"), cravings);
        assertEquals(3, cravings.split("\\[ \\] entity\\.minecraft\\.").length - 1, cravings);

        c.origin = "royal_origins:sculk_initiate";
        console.run("/grimwake_sculk_menu");
        console.run("tick 2");
        assertTrue(WorldMenus.has(p));
        assertTrue(WorldMenus.liveEntities(p) > 0);
    }
}
