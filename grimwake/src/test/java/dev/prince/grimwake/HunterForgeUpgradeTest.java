/*
 * Checks the forge journal's upgrade page by rendering it for the held item and then sending a
 * button id through the ht.tmp #choice score. The sword and the chestplate are each held in turn,
 * and each takes a level in its own key under the item's GrimwakeForge compound. The button ids,
 * 23 for the sword and 20 for the chestplate, are only valid after a render for that piece, which
 * is why click renders first.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import net.minecraft.class_1268;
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

/** The forge journal's upgrade page, clicked as its data pack does: the held sword and chestplate take their branch. */
class HunterForgeUpgradeTest {
    @TempDir Path run;

    @Test
    void heldSwordTakesDamageAndHeldChestplateTakesArmor() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        // Both upgrades draw on the same 64-count stack in bag slot 5; the test does not check how
        // much is taken.
        p.method_31548().method_5447(5, new class_1799(class_1802.field_8620, 64));
        score(p, "ht.ui", "Steve", 1);
        // With ui set to 1 and page set to UPGRADES, render and choose both act on the upgrade
        // page.
        score(p, "ht.page", "Steve", HunterForgeMenu.UPGRADES);

        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8802));
        // Offset 23 from BASE is the button this test uses for the held sword.
        click(console, p, HunterForgeMenu.BASE + 23);
        assertEquals("[chat] Upgrade complete.", console.lines.get(console.lines.size() - 1));
        // The sword's GrimwakeForge compound now records one level under damage.
        assertEquals(1, p.method_6047().method_7941("GrimwakeForge").method_10550("damage"));

        // Replacing the main-hand item before the next click means the page is redrawn for the
        // chestplate, whose branch this test uses at offset 20.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8523));
        click(console, p, HunterForgeMenu.BASE + 20);
        // The chestplate's level lands under armor, not damage.
        assertEquals(1, p.method_6047().method_7941("GrimwakeForge").method_10550("armor"));
    }

    /** The page is drawn for the held piece, then the button's id comes back through #choice. */
    private static void click(Console console, class_3222 p, int button) {
        // Render comes first, so the button ids match the page drawn for what is in the main hand
        // at that moment.
        console.run("/grimwake_hunter_forge render");
        score(p, "ht.tmp", "#choice", button);
        console.run("/grimwake_hunter_forge choose");
    }

    /**
     * Creates the objective on first use and then sets the holder's score.
     */
    private static void score(class_3222 p, String objective, String holder, int value) {
        class_2995 board = p.method_5682().method_3845();
        class_266 o = board.method_1170(objective);
        if (o == null) o = board.method_1168(objective, class_274.field_1468, class_2561.method_43470(objective), class_274.class_275.field_1472);
        board.method_1180(holder, o).method_1128(value);
    }
}
