package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.nio.file.Path;
import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1667;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The race's projectile bonus in a player's arrow hit on a zombie, through RaceProjectileMixin's damage hook. */
class RaceProjectileTest {
    @TempDir Path run;

    @Test
    void skeletonsArrowHitsWithTheRaceBonusUnlessPaused() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.body = "skeleton";
        c.confirmed = true;

        class_1309 zombie = MixinTargets.patchedZombie("dev/prince/grimwake/mixin/RaceProjectileMixin", p.method_51469());
        class_1282 arrow = p.method_48923().method_48811(new class_1667(p.method_51469(), p), p);
        // The chooser's PROJECTILE line for a skeleton: +30%.
        assertEquals(4f * 1.3f, amount(zombie, arrow, 4f), 1e-4);
        c.paused = true;
        assertEquals(4f, amount(zombie, arrow, 4f));
    }

    /** What the patched class_1309.method_5643 does first: its amount goes through the mixin's handler. */
    private static float amount(class_1309 victim, class_1282 source, float amount) throws Exception {
        Method handler = victim.getClass().getDeclaredMethod("grimwake$raceProjectile", float.class, class_1282.class, float.class);
        handler.setAccessible(true);
        return (float) handler.invoke(victim, amount, source, amount);
    }
}
