/*
 * Checks /eldritch gate go with a gate written straight into slot 0 of CthStore, at x 40.5, y 30,
 * z 40.5 in the overworld. Solid blocks at y 30 and 31 fill the gate's spot, so Steve, sent from
 * 0.5, 64, 0.5, must land at y 32. The trip must also cost 20 abyss, taking it from 300 down to
 * 280.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.abilities.CthStore;
import java.nio.file.Path;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /eldritch gate go: the child of Cthulhu travels to a bound gate, landing above it when the gate's spot is filled. */
class TidalGateTest {
    @TempDir Path run;

    @Test
    void gateGoLandsOnTheFirstFreeHeightAboveTheGate() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "cthulhu:child_of_cthulhu";
        c.confirmed = true;
        // Gives the trip an abyss of 300 to draw from.
        console.run("/eldritch admin abyss 300");
        // A seabed gate bound earlier at 40, 30, 40, with two blocks now standing on it.
        class_2487 gate = new class_2487();
        gate.method_10582("world", "minecraft:overworld");
        gate.method_10549("x", 40.5);
        gate.method_10549("y", 30);
        gate.method_10549("z", 40.5);
        // Slot 0 holds the gate that the command names as 1.
        CthStore.get(console.server).p(p).gates[0] = gate;
        p.method_51469().method_8501(new class_2338(40, 30, 40), class_2246.field_10009.method_9564());
        p.method_51469().method_8501(new class_2338(40, 31, 40), class_2246.field_10009.method_9564());
        p.method_5808(0.5, 64, 0.5, 0, 0);

        int lines = console.lines.size();
        console.run("/eldritch gate go 1");
        // The failure message lists the lines the command logged, so a refusal shows its reply.
        assertEquals(new class_2338(40, 32, 40), p.method_24515(), console.lines.subList(lines, console.lines.size()).toString());
        assertEquals(280, CthulhuStore.get(console.server).p(p).abyss);
    }
}
