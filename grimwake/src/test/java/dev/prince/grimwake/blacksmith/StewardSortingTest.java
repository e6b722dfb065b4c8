package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.worldmenu.Piece;
import dev.prince.grimwake.worldmenu.WorldMenus;
import java.lang.reflect.Field;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2621;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Sorting in the copper workshop: a steward carries an unsorted chest's stack into its labelled chest, and SORT ONE moves one stash stack. */
class StewardSortingTest {
    @TempDir static Path run;
    static Console console;
    class_3222 p;
    class_2338 unsorted, metal;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
    }

    /** A player of the origin on a stone floor at x, facing an unsorted chest, with a metal chest two blocks east of it. */
    private void workshop(String name, String origin, int x0) {
        p = console.join(name, 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = origin;
        c.confirmed = true;
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++)
            p.method_51469().method_8501(new class_2338(x0 + x, 63, z), class_2246.field_10009.method_9564());
        unsorted = new class_2338(x0, 65, 3);
        metal = new class_2338(x0 + 2, 65, 3);
        p.method_51469().method_8501(unsorted, class_2246.field_10034.method_9564());
        p.method_51469().method_8501(metal, class_2246.field_10034.method_9564());
        p.method_5808(x0 + 0.5, 64, 0.5, 0, 0);
    }

    @Test
    void stewardCarriesTheUnsortedStackIntoTheMetalChest() {
        workshop("Steve", "hunter:hunter", 0);
        console.run("/grimwake_copper home");
        console.run("/grimwake_copper link uncategorized");
        p.method_5808(2.5, 64, 0.5, 0, 0);
        console.run("/grimwake_copper link metal");
        assertEquals("[chat] Storage linked: metal. Its contents were not changed.", last());
        // The hunter's shared stash, as its data pack keeps it: ids and modes on the scoreboard, the bank in storage.
        score("hr.id", 1);
        score("hr.mode", 3);
        score("hr.cap", 432);
        class_2487 bank = new class_2487();
        bank.method_25927("owner", p.method_5667());
        bank.method_10566("items", new class_2499());
        class_2487 mini = new class_2487();
        mini.method_25927("owner", p.method_5667());
        mini.method_10566("hunter", bank);
        class_2487 root = new class_2487();
        root.method_10566("mini", mini);
        console.server.method_22827().method_22547(new class_2960("hoarder", "bank/p1"), root);

        p.method_31548().method_5447(0, new class_1799(class_1802.field_27022, 16));
        p.method_31548().method_5447(1, new class_1799(class_1802.field_17519));
        console.run("/grimwake_copper craft");
        assertEquals("[chat] Copper Steward built and bonded to your forge.", last());
        class_1297 steward = p.method_51469().method_14190(BlacksmithState.get(p).player(p.method_5667()).golems.iterator().next());
        // Stood between the two chests, within its reach of each.
        steward.method_5808(1.5, 64, 3.5, 0, 0);
        chest(unsorted).method_5447(0, new class_1799(class_1802.field_8620, 10));

        for (int i = 0; i < 60; i++) console.tick();
        assertTrue(chest(unsorted).method_5438(0).method_7960());
        assertEquals(10, chest(metal).method_5438(0).method_7947());
        assertTrue(chest(metal).method_5438(0).method_31574(class_1802.field_8620));
    }

    @Test
    void sortOneMovesTheStoredStackIntoTheMetalChest() throws Exception {
        workshop("Alex", VillageBlacksmith.ID, 100);
        // The forge page claims and links the block looked at when the menu opened.
        console.run("/grimwake_forge menu");
        click("back");
        click("claim");
        click("link-0");
        p.method_5808(102.5, 64, 0.5, 0, 0);
        console.run("/grimwake_forge menu");
        click("back");
        click("link-1");
        assertEquals("metal", BlacksmithState.get(p).player(p.method_5667()).links.get(metal));

        // Ten iron ingots stored in the stash from the hand, then SORT ONE on the forge page.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8620, 10));
        click("nav-1");
        click("deposit");
        click("back");
        click("back");
        click("sort");
        Field text = Piece.class.getDeclaredField("text");
        text.setAccessible(true);
        assertEquals("Moved one original stack into its assigned storage.", ((class_2561) text.get(WorldMenus.get(p).piece("message"))).getString());
        assertEquals(10, chest(metal).method_5438(0).method_7947());
    }

    private class_2621 chest(class_2338 pos) {
        return (class_2621) p.method_51469().method_8321(pos);
    }

    /** Uses the button's first box after the menu's click debounce, as a right-click does. */
    private void click(String key) {
        for (int i = 0; i < 5; i++) console.tick();
        var button = WorldMenus.get(p).findButton(key);
        assertNotNull(button, key);
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, button.entities().get(0), null);
    }

    private void score(String objective, int value) {
        class_2995 board = console.server.method_3845();
        class_266 o = board.method_1170(objective);
        if (o == null) o = board.method_1168(objective, class_274.field_1468, class_2561.method_43470(objective), class_274.class_275.field_1472);
        board.method_1180(p.method_5820(), o).method_1128(value);
    }

    private String last() {
        return console.lines.get(console.lines.size() - 1);
    }
}
