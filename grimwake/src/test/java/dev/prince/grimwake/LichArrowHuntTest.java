package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_1667;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_8111;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Lich's own arrow, a projectile by the game's damage type tag, starts a hunt on what it hits. */
class LichArrowHuntTest {
    @TempDir Path run;

    @Test
    void theLichsOwnArrowStartsAHunt() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 lich = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(lich.method_5667());
        c.origin = "lich:lich";
        c.confirmed = true;
        lich.method_5808(0.5, 64, 0.5, 0, 0);
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), lich.method_51469());
        zombie.method_5808(0.5, 64, 8.5, 0, 0);
        lich.method_51469().method_8649(zombie);
        // The lich's pack renews the shell.
        console.run("/grimwake lich shell");

        // The arrow lands; LichElementMixin's damage hook then hands it to LichElements.landed.
        class_1282 arrow = lich.method_48923().method_48797(class_8111.field_42321, new class_1667(lich.method_51469(), lich), lich);
        assertTrue(zombie.method_5643(arrow, 1f));
        LichElements.landed(zombie, arrow);
        assertEquals(zombie.method_5667(), CombatArts.lichHuntTarget(lich.method_5667()));
    }
}
