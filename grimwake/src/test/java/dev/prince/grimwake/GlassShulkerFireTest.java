package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import net.minecraft.class_1282;
import net.minecraft.class_3222;
import net.minecraft.class_8111;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Crystal Reliquary takes no fire, shell or not; a player of another origin burns. */
class GlassShulkerFireTest {
    @TempDir Path run;

    @Test
    void fireLeavesTheGlassShulkerWholeAndBurnsAnother() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        console.run("/grimwake cap origin " + GlassShulker.ORIGIN + " -1");
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = GlassShulker.ORIGIN;
        c.confirmed = true;
        class_3222 other = console.join("Alex", 0);

        class_1282 fire = p.method_51469().method_48963().method_48796(class_8111.field_42335, null);
        assertFalse(p.method_5643(fire, 4f));
        assertEquals(20f, p.method_6032());
        other.method_5643(fire, 4f);
        assertEquals(16f, other.method_6032());
    }
}
