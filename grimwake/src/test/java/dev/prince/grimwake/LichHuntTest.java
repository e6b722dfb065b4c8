package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.class_1282;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.class_5819;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Lich's own attack starts the hunt, and the hunt sends Her Darkness's aid at the prey. */
class LichHuntTest {
    @TempDir Path run;

    @Test
    void theLichsAttackStartsAHuntThatSendsTheDarknessAid() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 lich = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(lich.method_5667());
        c.origin = "lich:lich";
        c.confirmed = true;
        lich.method_5808(0.5, 64, 0.5, 0, 0);
        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), lich.method_51469());
        zombie.method_5808(0.5, 64, 3.5, 0, 0);
        lich.method_51469().method_8649(zombie);
        // The hunt's first roll of its aid (the lich's random) falls on an aid other than the blade volley.
        lich.field_5974 = class_5819.method_43049(1);
        console.run("/grimwake lich shell");

        // The attack lands; LichElementMixin's damage hook then hands it to LichElements.landed.
        class_1282 attack = lich.method_48923().method_48802(lich);
        assertTrue(zombie.method_5643(attack, 1f));
        LichElements.landed(zombie, attack);
        // The lich's pack renews the shell as the hunt goes on.
        for (int i = 0; i < 10; i++) {
            console.run("/grimwake lich shell");
            console.tick();
        }
        assertTrue(console.lines.stream().anyMatch(l -> l.startsWith("[packet grimwake_reborn:darkness_aid -> Steve, ")),
            console.lines.toString());
    }
}
