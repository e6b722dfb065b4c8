/*
 * Runs two jobs that deal with the game's own entity types on one shared server, started once in
 * @BeforeAll on a static temporary folder. /cravings for a giant must name three game creatures.
 * The sculk menu for a sculk initiate must spawn live menu entities. A hunter's forge journal
 * click must build exactly one iron golem on a laid floor and consume the slot-3 materials. Each
 * test joins its own player, so they do not share characters.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.worldmenu.WorldMenus;
import java.nio.file.Path;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs that make or name the game's own entity types. */
class VanillaTypesTest {
    @TempDir static Path run;
    static Console console;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(false, run, line -> {}).start();
    }

    @Test
    void cravingsNameThreeCreaturesAndTheSculkMenuOpens() {
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "giant:giant";
        c.confirmed = true;
        console.run("/cravings");
        // The cravings reply is taken from the last console line printed after the command.
        String cravings = console.lines.get(console.lines.size() - 1);
        assertTrue(cravings.startsWith("[chat] CRAVINGS (new ones in 2h 0m)"), cravings);
        // Splitting on the unchecked-box marker followed by entity.minecraft. yields one more
        // piece than there are markers. For example, three named creatures give four pieces, and 4
        // − 1 = 3.
        assertEquals(3, cravings.split("\\[ \\] entity\\.minecraft\\.").length - 1, cravings);

        // The same character record is switched to another origin in place, with no new
        // confirmation needed.
        c.origin = "royal_origins:sculk_initiate";
        console.run("/grimwake_sculk_menu");
        // The console's tick 2 command advances the server so the menu can spawn its entities
        // before the checks.
        console.run("tick 2");
        assertTrue(WorldMenus.has(p));
        assertTrue(WorldMenus.liveEntities(p) > 0);
    }

    @Test
    void forgeJournalBuildsTheIronGuardianOnGround() {
        class_3222 p = console.join("Smith", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        p.method_5808(0, 64, 0, 0, 0);
        // A 17 by 17 floor at y 63, with x and z from -8 to 8, gives the golem ground to be built
        // on.
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) p.method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10009.method_9564());
        // Slot 3 gets four of field_8773 and slot 4 gets one of field_17519. The empty slot 3 at
        // the end shows the build consumed that stack.
        p.method_31548().method_5447(3, new class_1799(class_1802.field_8773, 4));
        p.method_31548().method_5447(4, new class_1799(class_1802.field_17519, 1));
        // The journal's GOLEMS page, clicked as its data pack does: the build-iron button's id in #choice.
        score(p, "ht.ui", "Smith", 1);
        score(p, "ht.page", "Smith", HunterForgeMenu.GOLEMS);
        score(p, "ht.tmp", "#choice", HunterForgeMenu.BASE + 31);
        console.run("/grimwake_hunter_forge choose");
        assertEquals("[chat] Iron golem built and upgraded. It defends you nearby, without taming or following.",
            console.lines.get(console.lines.size() - 1));
        int golems = 0;
        // The golems are counted by entity type, so the assert proves exactly one field_6147
        // entity exists, not merely at least one.
        for (class_1297 e : p.method_51469().method_27909()) if (e.method_5864() == class_1299.field_6147) golems++;
        assertEquals(1, golems);
        assertTrue(p.method_31548().method_5438(3).method_7960());
    }

    /**
     * Sets a score on the player's server scoreboard, creating the objective on its first use.
     */
    private static void score(class_3222 p, String objective, String holder, int value) {
        class_2995 board = p.method_5682().method_3845();
        class_266 o = board.method_1170(objective);
        if (o == null) o = board.method_1168(objective, class_274.field_1468, class_2561.method_43470(objective), class_274.class_275.field_1472);
        board.method_1180(holder, o).method_1128(value);
    }
}
