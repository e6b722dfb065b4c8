package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.minecraft.class_3222;
import net.minecraft.class_8111;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Child of Cthulhu's cold immunity: a freeze hit leaves an active child of Cthulhu whole and hurts anyone else. */
class CthulhuColdTest {
    @TempDir Path run;

    @Test
    void freezeSparesTheActiveChildOnly() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 child = console.join("Steve", 0), other = console.join("Alex", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(child.method_5667());
        c.origin = "cthulhu:child_of_cthulhu";
        c.confirmed = true;

        // The game's freeze source: the freeze damage type, with no attacker.
        child.method_5643(child.method_48923().method_48796(class_8111.field_42354, null), 4f);
        other.method_5643(other.method_48923().method_48796(class_8111.field_42354, null), 4f);
        assertEquals(20f, child.method_6032());
        assertEquals(16f, other.method_6032());
    }
}
