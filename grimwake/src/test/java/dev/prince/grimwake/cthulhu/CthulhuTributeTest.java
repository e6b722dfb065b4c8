package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.minecraft.class_1542;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tribute: after the last spirit is eaten, the fresh drops at the eaten spot come to the moon's owner. */
class CthulhuTributeTest {
    @TempDir Path run;

    @Test
    void dropsOfTheLastMealReachTheOwner() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "cthulhu:child_of_cthulhu";
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);
        console.run("/patron grant 1000");
        console.run("/eldritch admin abyss 800");
        console.run("/eldritch moon");
        CthulhuDomain d = CthulhuDomains.of(p);
        assertNotNull(d);
        // The state consume() leaves after eating the dome's only spirit at (4, 64, 0).
        assertTrue(d.spirits.isEmpty());
        d.tributeUntil = d.age + 60;
        d.tributeAt = new class_243(4.5, 64, 0.5);
        class_1542 drop = new class_1542();
        drop.method_5814(4.5, 64, 0.5);
        p.method_51469().method_8649(drop);
        console.run("tick 4");
        assertEquals(0.5, drop.method_23317(), 1e-6);
    }
}
