package dev.prince.grimwake.cravings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gluttony's Gorge under a zombie's bites: it fills up to full, waits out the delay, then drains 1 a second. */
class GluttonyGorgeTest {
    @TempDir Path run;

    @Test
    void bitesFillGorgeUpToFullAndItHoldsAfterAHit() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = GluttonyCravings.ORIGIN;
        c.confirmed = true;
        class_1282 bite = p.method_51469().method_48963().method_48812((class_1309) class_1299.field_6051.method_5883(p.method_51469()));
        // GorgeDamageMixin's damage hook hands the bite to absorb: 4% (0.8) is swallowed, a quarter of the 19.2 landing counts too.
        assertEquals(19.2f, GluttonyGorge.absorb(p, bite, 20f), 1e-4);
        assertEquals(0.8f + 19.2f * 0.25f, GluttonyGorge.gorge(p), 1e-4);
        for (int i = 0; i < 5; i++) GluttonyGorge.absorb(p, bite, 20f);
        assertEquals(GluttonyGorge.GORGE_MAX, GluttonyGorge.gorge(p));
        console.run("tick 20");
        assertEquals(GluttonyGorge.GORGE_MAX, GluttonyGorge.gorge(p));
        // Past the delay it drains 1 a second: ticks 101 and 122 after the hit.
        console.run("tick 120");
        assertEquals(GluttonyGorge.GORGE_MAX - 2f, GluttonyGorge.gorge(p));
    }
}
