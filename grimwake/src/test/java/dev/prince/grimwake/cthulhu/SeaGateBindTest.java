/*
 * Runs /eldritch gate bind 1 twice. The first time Steve stands on a dry block, and the command
 * must refuse. The second time he is inside a column of water, and the bind must succeed with no
 * chat reply and store the gate's height.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.abilities.CthStore;
import java.nio.file.Path;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /eldritch gate bind: a seabed gate binds only with the eyes in water, and lands on the seabed under the player. */
class SeaGateBindTest {
    @TempDir Path run;

    @Test
    void bindsWithTheEyesInWaterAndNotOnLand() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "cthulhu:child_of_cthulhu";
        c.confirmed = true;
        // On land: a block at y 63 with Steve standing at 64 and no water around him, so the bind
        // is refused.
        p.method_51469().method_8501(new class_2338(0, 63, 0), class_2246.field_10009.method_9564());
        p.method_5808(0.5, 64, 0.5, 0, 0);
        console.run("/eldritch gate bind 1");
        assertEquals("[chat] BIND ONLY UNDER THE SEA \u00b7 YOUR EYES MUST BE IN WATER", console.lines.get(console.lines.size() - 1));

        // A sea three blocks deep over a floor at 39.
        p.method_51469().method_8501(new class_2338(20, 39, 20), class_2246.field_10009.method_9564());
        // Water fills y 40 to 42 above the floor block, so Steve, placed at 40.5, is inside the
        // lowest water block.
        for (int y = 40; y < 43; y++) p.method_51469().method_8501(new class_2338(20, y, 20), class_2246.field_10382.method_9564());
        p.method_5808(20.5, 40.5, 20.5, 0, 0);
        // Lines logged from here on belong to the second bind; a successful bind must add no chat
        // line at all.
        int lines = console.lines.size();
        console.run("/eldritch gate bind 1");
        assertTrue(console.lines.subList(lines, console.lines.size()).stream().noneMatch(l -> l.startsWith("[chat]")), console.lines.toString());
        // Bind 1 is stored in slot 0, at y 40: the top of the floor block at 39, not the player's
        // own 40.5.
        assertEquals(40, CthStore.get(console.server).p(p).gates[0].method_10574("y"), 1e-9);
    }
}
