/*
 * Runs the blacksmith-side commands as one operator, Steve, on a server started once for the whole
 * class. The copper category list must print every category. Chest labelling must refuse without
 * an active forge and without held chests, then label and rename a held stack of three. The glint
 * style command must send exactly one packet carrying the NEXT code. Only the labelling test
 * selects an origin, and it expects the forge to start out inactive.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.Grimwake;
import java.nio.file.Path;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The blacksmith commands, run by an operator through the started mod. */
class BlacksmithCommandsTest {
    @TempDir static Path run;
    static Console console;
    static class_3222 p;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
        p = console.join("Steve", 4);
    }

    /**
     * Returns the newest console line, which is the reply to the last command.
     */
    private static String last() { return console.lines.get(console.lines.size() - 1); }

    @Test
    void copperCategoryListNamesEveryCategory() {
        console.run("/grimwake_copper category list");
        assertTrue(console.lines.contains("[chat] Metal - ingots, nuggets, raw ore"), console.lines.toString());
        assertTrue(console.lines.contains("[chat] Unsorted - overflow: the unsorted chest"), console.lines.toString());
    }

    @Test
    void chestLabelNeedsAnActiveForgeAndAHeldChest() {
        // The held stack is three chests, so the first failure can only be the inactive forge.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8106, 3));
        console.run("/grimwake_chest metal");
        assertEquals("[chat] Your forge is inactive.", last());

        // Selecting the hunter origin is what makes the forge active for the later attempts.
        assertTrue(Grimwake.select(p, "hunter:hunter", "human", false).startsWith("Character confirmed"));
        // The main hand now holds a non-chest item, so the command fails on the item check
        // instead.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8600));
        console.run("/grimwake_chest metal");
        assertEquals("[chat] Hold a current chest stack in your main hand first.", last());

        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8106, 3));
        console.run("/grimwake_chest metal");
        assertTrue(last().startsWith("[chat] Labeled all 3 chest(s) as Metal Chest."), last());
        class_1799 held = p.method_6047();
        // The category is stored under "category" in the item's custom data compound named by KEY.
        assertEquals("metal", held.method_7941(BlacksmithChestCategories.KEY).method_10558("category"));
        assertEquals("Metal Chest", held.method_7964().getString());
    }

    @Test
    void glintStyleNextSendsTheNextCode() {
        // The sent-packet list is cleared first, so the size check counts only this command's
        // packet.
        Wire.SENT.clear();
        console.run("/grimwake glint style next");
        assertEquals(1, Wire.SENT.size());
        assertEquals(SinGlintStyle.PACKET, Wire.SENT.get(0).channel());
        // The first byte of the payload is the style code, here NEXT.
        assertEquals(SinGlintStyle.NEXT, Wire.SENT.get(0).bytes()[0]);
    }
}
