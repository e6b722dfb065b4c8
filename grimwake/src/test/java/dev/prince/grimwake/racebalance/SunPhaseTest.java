/*
 * A confirmed hunter with the zombie body stands on a block at y 63 while RaceTraits.phase and the
 * attack modifier under RaceTraits.ATTACK are read. Under open sky these give phase 2 and -0.25;
 * once a block is placed at y 67 over the player, they give phase 1 and -0.10.
 */
package dev.prince.grimwake.racebalance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_5134;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A zombie by day: under open sky the sun's phase slows its attacks most, under a roof the shade's less. */
class SunPhaseTest {
    @TempDir Path run;

    @Test
    void openSkyGivesTheSunsPhaseAndARoofTheShades() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.body = "zombie";
        c.confirmed = true;
        p.method_51469().method_8501(new class_2338(0, 63, 0), class_2246.field_10009.method_9564());
        p.method_5808(0.5, 64, 0.5, 0, 0);
        // attack() has no null check, so the modifier must already exist when it runs; each
        // reading comes after twenty ticks.
        for (int i = 0; i < 20; i++) console.tick();
        assertEquals(2, RaceTraits.phase(p));
        assertEquals(-0.25, attack(p), 1e-9);

        // This block sits straight over the player's column at x 0, z 0, which turns open sky into
        // the roofed case.
        p.method_51469().method_8501(new class_2338(0, 67, 0), class_2246.field_10009.method_9564());
        for (int i = 0; i < 20; i++) console.tick();
        assertEquals(1, RaceTraits.phase(p));
        assertEquals(-0.10, attack(p), 1e-9);
    }

    private static double attack(class_3222 p) {
        return p.method_5996(class_5134.field_23723).method_6199(RaceTraits.ATTACK).method_6186();
    }
}
