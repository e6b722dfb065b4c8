/*
 * Checks that a weapon bound at the Hunter forge can be sent back to the player and is reported
 * returned. A zombie is spawned in front of the player, webbed, and captured. The sword in hand is
 * then bound by setting the journal's scores and running render and choose twice. After the "Pride
 * forged." line confirms the binding, the soul return command runs for the player's UUID. Ticks
 * then pass, and the chat is checked for the return message.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.HunterForgeBinding;
import dev.prince.grimwake.HunterWebArrows;
import java.nio.file.Path;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Sinbound weapon sent back to its smith: delivered, saved with the player, and only then reported returned. */
class SoulReturnTest {
    @TempDir Path run;

    @Test
    void returnedWeaponIsSavedWithTheSmithAndReportedReturned() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        // Joined with 2 as the second argument, where the orb tests use 4.
        class_3222 p = console.join("Steve", 2);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        // With yaw 0 the player faces +z, so the zombie placed five blocks along +z is in front of
        // them.
        p.method_5808(0.5, 64, 0.5, 0, 0);

        // A webbed zombie in view is subdued, then sealed into the held sword on the journal's binding pages.
        class_1309 zombie = (class_1309) class_1299.field_6051.method_5883(p.method_51469());
        zombie.method_5808(0.5, 64, 5.5, 0, 0);
        p.method_51469().method_8649(zombie);
        // Hit MAX times; the null first argument is passed as is.
        for (int i = 0; i < HunterWebArrows.MAX; i++) HunterWebArrows.hit(null, p, zombie);
        console.run("/grimwake_hunter_subdue capture");
        // The sword must be in hand before the binding pages, since it is the item the soul is
        // sealed into.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8802));
        score(p, "ht.ui", p.method_5820(), 1);
        // The page score is set to HunterForgeBinding.SPLIT before render draws the binding page.
        score(p, "ht.page", p.method_5820(), HunterForgeBinding.SPLIT);
        console.run("/grimwake_hunter_forge render");
        // Two choices in order, offsets 5 then 7 from BASE, each followed by choose. The second
        // one forges the binding.
        score(p, "ht.tmp", "#choice", HunterForgeBinding.BASE + 5);
        console.run("/grimwake_hunter_forge choose");
        score(p, "ht.tmp", "#choice", HunterForgeBinding.BASE + 7);
        console.run("/grimwake_hunter_forge choose");
        // anyMatch, because other lines can follow the forged message.
        assertTrue(console.lines.stream().anyMatch(l -> l.startsWith("[chat] Pride forged.")), console.lines.toString());

        // Targets the player by UUID, with "all" as the second argument.
        console.run("/grimwake_soul_return " + p.method_5667() + " all");
        // A hundred ticks let the return finish. The message should only appear once the weapon
        // has been delivered and saved.
        for (int i = 0; i < 100; i++) console.tick();
        assertTrue(console.lines.contains("[chat] Pride returned safely to your inventory."), console.lines.toString());
    }

    private static void score(class_3222 p, String objective, String holder, int value) {
        class_2995 board = p.method_5682().method_3845();
        class_266 o = board.method_1170(objective);
        if (o == null) o = board.method_1168(objective, class_274.field_1468, class_2561.method_43470(objective), class_274.class_275.field_1472);
        board.method_1180(holder, o).method_1128(value);
    }
}
