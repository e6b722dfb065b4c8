/*
 * Drives the Lich grimoire on one console server shared by every test, with the li.* names put on
 * the board once and a fresh player joined for each test. lich() turns that player into a Lich
 * with two scores set, then runs /lichmenu open and two ticks. Tests then read the page through
 * LichMenu's ForTests hooks and pass the shown tag to LichMenuClient.parse, so a key that the
 * server leaves out or the client misreads fails here. Clicks use the same action ids the page
 * lists.
 */
package dev.prince.grimwake.lichmenu.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.lichmenu.LichMenu;
import java.nio.file.Path;
import net.minecraft.class_2487;
import net.minecraft.class_269;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/** The Lich grimoire: who may open it, the page tag its builder writes, and its buttons. */
class LichMenuTest {
    @TempDir static Path run;
    static Console console;
    class_3222 p;

    @BeforeAll
    static void startConsole() throws Exception {
        // There is one server for all tests, so CharacterStore entries and board scores persist
        // between them; the separate player per test keeps them apart. The output consumer drops
        // each line, and the assertions read console.lines instead.
        console = new Console(false, run, line -> {}).start();
        class_269 board = console.server.method_3845();
        // The five li.* names go on the board before any test, so that lich() and the looks test
        // can fetch them by name with method_1170. lich() sets li.started and li.life, and the
        // looks test sets li.page.
        for (String o : new String[] {"li.started", "li.life", "li.theme", "li.page", "li.menu"}) board.method_1168(o, null, null, null);
    }

    /** A player of its own for each test; commands run as the last one to join. */
    @BeforeEach
    void join(TestInfo test) {
        // The first twelve characters of the test method's name give each test its own player,
        // e.g. "onlyALichOpe" for the first test. A test method named with fewer than twelve
        // characters would make substring throw.
        p = console.join(test.getTestMethod().get().getName().substring(0, 12), 4);
    }

    /**
     * The origin and both scores are set before the open command runs, and every test reads the
     * page only after the two ticks that follow. A started value of 1 leads to the covenant page
     * and 0 to the welcome slab, as the tests below check.
     */
    private void lich(int started) {
        CharacterStore.get(console.server).player(p.method_5667()).origin = "lich:lich";
        class_269 board = console.server.method_3845();
        board.method_1180(p.method_5820(), board.method_1170("li.started")).method_1128(started);
        // Three lives here is what the first test reads back as lives 3.
        board.method_1180(p.method_5820(), board.method_1170("li.life")).method_1128(3);
        console.run("/lichmenu open");
        console.run("tick 2");
    }

    @Test
    void onlyALichOpensItAndItsPageCarriesEveryKeyTheClientReads() {
        console.run("/lichmenu open");
        // The joined player has no Lich origin yet, so the open is refused with an action-bar line
        // and shownForTests stays null.
        assertTrue(console.lines.contains("[action bar] Only the Sinner has this grimoire."), console.lines.toString());
        assertNull(LichMenu.shownForTests(p));

        lich(1);
        class_2487 lm = LichMenu.shownForTests(p);
        for (String key : new String[] {"mode", "mi", "theme", "look", "lives", "wins", "points", "integ", "slab", "ench",
                "enchMax", "dk", "dkOn", "armorOff", "started", "emblem", "cards", "sigils", "body", "fan", "legend",
                "fanDim", "pal", "capItems", "armor", "dark", "darkLine", "armorLine", "slots"}) {
            // This checks only that each key is present; the parse below checks the values of a
            // few of them.
            assertTrue(lm.method_10545(key), key);
        }
        LichMenuClient.L l = parse(lm);
        assertEquals(LichMenu.COVENANT, l.page);
        assertTrue(l.started && l.sigils && l.cards && l.emblem);
        assertEquals(3, l.lives);
        assertEquals(10, l.nodes.length);
        assertEquals(4, l.cap.length);
        assertEquals("UNBOUND", l.armorLine);
        // With containsAll, extra action ids on the page don't fail the test. "n:p15" uses the
        // same n:p prefix that the next test builds from LichMenu.DIVINATION.
        assertTrue(LichMenu.hitsForTests(p).containsAll(java.util.List.of("s:9", "card:dark", "theme", "dk:2", "n:p15")));
    }

    @Test
    void beforeThePactOnlyTheWelcomeSlabShows() {
        lich(0);
        LichMenuClient.L l = parse(LichMenu.shownForTests(p));
        assertEquals(LichMenu.WELCOME, l.page);
        assertEquals(1, l.slab);
        assertTrue(!l.sigils && !l.cards && l.fanDim < 1f);
        // An empty hit list means no button on the welcome page reacts to a click.
        assertTrue(LichMenu.hitsForTests(p).isEmpty(), LichMenu.hitsForTests(p).toString());
    }

    @Test
    void buttonsTurnThePagesAndDivinationSwitchesToTheWalkedRoads() {
        lich(1);
        LichMenu.clickForTests(p, "n:p" + LichMenu.DIVINATION);
        assertEquals(LichMenu.DIVINATION, LichMenu.pageForTests(p));
        assertEquals("j:roads", LichMenu.actionsForTests(p).get("div:roads"));
        LichMenu.clickForTests(p, "div:roads");
        // This takes the chips list as compound tags (NBT type 10) and its entry at index 1. After
        // the roads click, that entry's t reads SITES and its s reads 1.
        class_2487 toggle = LichMenu.shownForTests(p).method_10554("chips", 10).method_10602(1);
        assertEquals("SITES", toggle.method_10558("t"));
        assertEquals(1, toggle.method_10550("s"));

        LichMenu.clickForTests(p, "home");
        assertEquals(LichMenu.COVENANT, LichMenu.pageForTests(p));
        LichMenu.clickForTests(p, "s:2");
        assertEquals(LichMenu.OSSUARY, LichMenu.pageForTests(p));
        assertEquals(2, parse(LichMenu.shownForTests(p)).slab);
        assertEquals("j:store", LichMenu.actionsForTests(p).get("oss:store"));
    }

    @Test
    void savingALookNeedsOneSelectedInTheArmorBank() {
        lich(1);
        // The scripts point li.page at the looks page.
        class_269 board = console.server.method_3845();
        board.method_1180(p.method_5820(), board.method_1170("li.page")).method_1128(37);
        // The page is read only after /lichmenu sync and one tick, so the li.page score set above
        // is taken up through that command.
        console.run("/lichmenu sync");
        console.run("tick 1");
        assertEquals(LichMenu.LOOKS, LichMenu.pageForTests(p));
        LichMenu.clickForTests(p, "n:save");
        assertTrue(console.lines.contains("[action bar] The Living Armor has no look selected to save."),
                console.lines.toString());
        // Entry 8 of prefsForTests stays 0 after the refused save.
        assertEquals(0, LichMenu.prefsForTests(p)[8]);
    }

    @Test
    void theThemeLineNamesTheFormFromTheLangFile() {
        lich(1);
        LichMenu.clickForTests(p, "theme");
        assertTrue(console.lines.contains("[action bar] INK for LICH: each form keeps its own theme."), console.lines.toString());
    }

    private static LichMenuClient.L parse(class_2487 lm) {
        return LichMenuClient.parse(lm);
    }
}
