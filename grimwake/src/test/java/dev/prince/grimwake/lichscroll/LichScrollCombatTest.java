/*
 * Checks the combat flag in the scroll snapshot sent to a confirmed Lich. While idle it reads
 * combat=false, a zombie's hit turns it true, and it stays true until COMBAT_TICKS ticks have
 * passed, after which it reads false again.
 */
package dev.prince.grimwake.lichscroll;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_1642;
import net.minecraft.class_3222;
import net.minecraft.class_4048;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The conquest scroll's combat clock: a Lich hit by a zombie is sent a snapshot in combat, which clears after the fade. */
class LichScrollCombatTest {
    @TempDir Path run;

    @Test
    void zombieHitPutsTheLichsScrollInCombatUntilTheFade() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "lich:lich";
        c.confirmed = true;
        // The first snapshot is checked only after 20 ticks, and it must match the full idle text,
        // theme and fade included.
        console.run("tick 20");
        assertTrue(LichScrollData.sentForTests(p).contains("lich=true, sealed=false, theme=0, fade=true, combat=false"),
                LichScrollData.sentForTests(p));

        class_1642 zombie = new class_1642(new class_1299<>(class_1642::new, class_1311.field_6302,
                class_4048.method_18384(0.6f, 1.95f)), p.method_51469());
        p.method_51469().method_8649(zombie);
        // The damage call is asserted true, so a hit that does not land fails here rather than at
        // the combat check.
        assertTrue(p.method_5643(p.method_48923().method_48812(zombie), 2f));
        assertTrue(LichScrollData.sentForTests(p).contains("combat=true"), LichScrollData.sentForTests(p));

        // Both sides of the fade are checked: five ticks short of COMBAT_TICKS it must still read
        // true, and the last five ticks bring it to false. With COMBAT_TICKS of 100, for example,
        // the runs are 95 ticks and then 5.
        console.run("tick " + (LichScrollData.COMBAT_TICKS - 5));
        assertTrue(LichScrollData.sentForTests(p).contains("combat=true"), LichScrollData.sentForTests(p));
        console.run("tick 5");
        assertTrue(LichScrollData.sentForTests(p).contains("combat=false"), LichScrollData.sentForTests(p));
    }
}
