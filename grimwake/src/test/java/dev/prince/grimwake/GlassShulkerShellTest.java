package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_1667;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Crystal Reliquary's shell, unfolded from its menu command, turns back an arrow shot into it. */
class GlassShulkerShellTest {
    @TempDir Path run;

    @Test
    void shellReflectsAnArrowShotAtIt() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        console.run("/grimwake cap origin " + GlassShulker.ORIGIN + " -1");
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = GlassShulker.ORIGIN;
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);
        p.method_24830(true);
        console.run("/grimwakeglass menu");
        assertTrue(GlassShulker.shellActive(p), console.lines.toString());

        // An archer just outside the shell's north side shoots south into it at full draw.
        class_3222 archer = console.join("Alex", 0);
        archer.method_5808(0.5, 64, -1.8, 0, 0);
        class_1667 arrow = new class_1667(archer.method_51469(), archer);
        arrow.method_24919(archer, 0, 0, 0, 3, 1);
        archer.method_51469().method_8649(arrow);
        // What every projectile's tick does first.
        GlassShulker.projectile(arrow);
        class_243 v = arrow.method_18798();
        assertEquals(-3, v.field_1350, 0.2);
    }
}
