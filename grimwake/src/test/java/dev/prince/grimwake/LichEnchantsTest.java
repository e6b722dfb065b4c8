/*
 * Drives the Lich enchantment flow through three commands in order: consume devours the enchanted
 * book in the main hand, view writes the learned enchantment as a row in command storage, and
 * toggle puts it on the item tagged HerDarkness.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import net.minecraft.class_1268;
import net.minecraft.class_1772;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1889;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Lich's enchantments: a devoured book's enchantment is learned by name, listed for her darkness and put on it. */
class LichEnchantsTest {
    @TempDir Path run;

    @Test
    void devouredEnchantIsListedByNameAndApplied() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 2);
        // Her darkness is an ordinary item whose NBT holds a HerDarkness flag set to true; it goes
        // in inventory slot 8 so the toggle has something to enchant.
        class_1799 darkness = new class_1799(class_1802.field_8371);
        darkness.method_7948().method_10556("HerDarkness", true);
        p.method_31548().method_5447(8, darkness);
        // The book holds knockback at level 2, which the devoured message shows as the translation
        // key followed by II.
        p.method_6122(class_1268.field_5808, class_1772.method_7808(new class_1889(class_1893.field_9121, 2)));

        console.run("/grimwake lich enchants consume");
        assertTrue(console.lines.contains("[chat] Devoured: enchantment.minecraft.knockback II"), console.lines.toString());
        // An empty main hand shows the book is used up by consuming it.
        assertTrue(p.method_6047().method_7960());

        console.run("/grimwake lich enchants view");
        // The row text is stored as JSON, so it is parsed back into a text component and compared
        // by its plain string.
        String row = console.server.method_22827().method_22546(LichEnchants.STORAGE).method_10554("rows", 10).method_10602(0).method_10558("text");
        assertEquals("\u25cb enchantment.minecraft.knockback II", class_2561.class_2562.method_10877(row).getString());

        // The menu reports its first row tapped.
        class_2995 board = console.server.method_3845();
        // method_1168 adds the objective, so this step relies on li.tmp not existing yet in this
        // fresh world; the divination test's helper looks it up first for that reason.
        class_266 tmp = board.method_1168("li.tmp", class_274.field_1468, class_2561.method_43470("li.tmp"), class_274.class_275.field_1472);
        board.method_1180("#choice", tmp).method_1128(17000);
        console.run("/grimwake lich enchants toggle");
        // The exact map also proves that nothing besides knockback II was put on her darkness.
        assertEquals(Map.of(class_1893.field_9121, 2), class_1890.method_8222(darkness));
    }
}
