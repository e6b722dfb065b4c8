/*
 * Checks the patron commands, the Eldritch light toggle and a held-item hit, all on one server and
 * player shared across the tests. Two tests make Steve a confirmed child_of_cthulhu by writing his
 * CharacterStore entry directly, so once that origin is set, it stays for any test that runs
 * after. Command replies are read as the newest console line, and stored results are read through
 * PatronProgress and EldritchLight.
 */
package dev.prince.grimwake.cthulhu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.cthulhu.companion.PatronProgress;
import dev.prince.grimwake.cthulhu.eldritchtweaks.EldritchLight;
import java.nio.file.Path;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Child of Cthulhu's patron and Eldritch light commands, as the console runs them. */
class EldritchPatronTest {
    @TempDir static Path run;
    static Console console;
    static class_3222 steve;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
        steve = console.join("Steve", 4);
    }

    private String last() {
        return console.lines.get(console.lines.size() - 1);
    }

    @Test
    void patronShowsTheFavourGrantedAndKeepsTheGrantInBounds() {
        // Runs while Steve has no Child of Cthulhu origin, so the command turns him away.
        console.run("/patron");
        assertEquals("[chat] Only a Child of Cthulhu has a patron.", last());

        CharacterStore.Character c = CharacterStore.get(console.server).player(steve.method_5667());
        // Both the origin and its confirmed flag are set before the grant, and the grant is then
        // read back as five offerings.
        c.origin = "cthulhu:child_of_cthulhu";
        c.confirmed = true;
        console.run("/patron grant 5");
        console.run("/patron");
        assertTrue(last().startsWith("[chat] THE PATRON'S FAVOUR  5 offerings, 0 tidal"), last());
        assertEquals(5, PatronProgress.offerings(steve));

        // 0 is under the argument's lower bound of 1, so the grant is refused and the five
        // offerings from before remain.
        console.run("/patron grant 0");
        assertTrue(last().startsWith("[chat] Integer must not be less than 1, found 0"), last());
        assertEquals(5, PatronProgress.offerings(steve));
    }

    @Test
    void lightOffIsSavedAndTheTableSent() {
        // Emptied so the channel check below can only match packets sent by this command.
        Wire.SENT.clear();
        console.run("/eldritch light off");
        assertTrue(last().startsWith("[chat] ELDRITCH LIGHT OFF"), last());
        assertEquals(EldritchLight.OFF, EldritchLight.modeOf(console.server, steve.method_5667()));
        assertTrue(EldritchLight.roundTripForTests(console.server, steve.method_5667()));
        assertTrue(Wire.SENT.stream().anyMatch(s -> s.channel().equals(EldritchLight.SYNC)));
    }

    @Test
    void aTridentHitLandsWholeWithItsBonus() {
        CharacterStore.Character c = CharacterStore.get(console.server).player(steve.method_5667());
        c.origin = "cthulhu:child_of_cthulhu";
        c.confirmed = true;
        steve.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8547));
        class_1309 zombie = (class_1309) class_1299.field_6051.method_5883(steve.method_51469());
        steve.method_51469().method_8649(zombie);
        // A 10-point hit from Steve holding the item set above. The zombie is taken to start at 20
        // health, so 8.5 left means 11.5 landed: the whole 10 plus a bonus of 1.5.
        zombie.method_5643(steve.method_48923().method_48802(steve), 10f);
        assertEquals(20f - 11.5f, zombie.method_6032(), 1e-4);
    }
}
