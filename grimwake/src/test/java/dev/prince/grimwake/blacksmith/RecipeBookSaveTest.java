package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.HunterForgeCraft;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1928;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A recipe unlocked by forging it at the Hunter forge is still known after a restart, so limited crafting still lists it. */
class RecipeBookSaveTest {
    @TempDir Path run;

    @Test
    void forgedRecipeIsStillListedUnderLimitedCraftingAfterARestart() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        p.method_31548().method_5447(0, new class_1799(class_1802.field_8894, 4));
        p.method_31548().method_5447(1, new class_1799(class_1802.field_8070, 4));
        p.method_31548().method_5447(2, new class_1799(class_1802.field_8449));
        // The journal's data pack keeps the open menu and the clicked button in these scores.
        score(console, "ht.ui", "Steve", 1);
        score(console, "ht.page", "Steve", 0);
        console.run("/hunter forge origin orb");
        score(console, "ht.tmp", "#choice", HunterForgeCraft.BASE + 8);
        console.run("/grimwake_hunter_forge choose");
        assertEquals("[chat] Forged item.grimwake_reborn.origin_orb.", console.lines.get(console.lines.size() - 1));
        console.run("/gamerule doLimitedCrafting true");
        List<String> forged = ids(p);
        assertEquals(1, forged.size(), forged.toString());
        console.stop();

        // A new server on the same run folder (the mod stays initialized in this JVM) reads the recipes as its start does.
        Console again = new Console(false, run, line -> {});
        again.server.loadDataPacks();
        class_3222 back = again.join("Steve", 4);
        back.method_37908().method_8450().set(class_1928.field_19407, true);
        assertEquals(forged, ids(back));
    }

    private static List<String> ids(class_3222 p) {
        return BlacksmithForgeCrafting.recipes(p, false).stream().map(r -> r.method_8114().toString()).toList();
    }

    private static void score(Console console, String objective, String holder, int value) {
        class_2995 board = console.server.method_3845();
        class_266 o = board.method_1170(objective);
        if (o == null) o = board.method_1168(objective, class_274.field_1468, class_2561.method_43470(objective), class_274.class_275.field_1472);
        board.method_1180(holder, o).method_1128(value);
    }
}
