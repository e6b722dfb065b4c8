/*
 * Checks that origin orb recipes can be crafted at two forges. A server with one joined player
 * starts once and is shared by every test. Each test sets the player's origin by editing the
 * character record directly. The blacksmith test fills the in-world grid with simulated right
 * clicks and reads the forge's stored inventory. The hunter tests set the scoreboard values the
 * journal reads, run forge commands, then check the last chat line and the list from
 * BlacksmithForgeCrafting.recipes. Inventory, gamerules and origin carry from test to test, so the
 * limited crafting test turns its gamerule back off.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.HunterForgeCraft;
import dev.prince.grimwake.worldmenu.WorldMenus;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2960;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The origin orb recipes at the forges: the Village Blacksmith's grid, and the Hunter forge's craft list with and without limited crafting. */
class OrbForgeCraftingTest {
    /**
     * Static so that the single server started in start() can run from it for the whole class.
     */
    @TempDir static Path run;
    static Console console;
    static class_3222 p;
    static class_1792 orb;

    @BeforeAll
    static void start() throws Exception {
        // The line callback does nothing; the assertions read console.lines instead.
        console = new Console(false, run, line -> {}).start();
        // One player, joined once and reused by every test in the class.
        p = console.join("Steve", 4);
        // Looked up after the server starts, so the mod's items are registered; the result is
        // compared against stacks in both forges.
        orb = class_7923.field_41178.method_10223(new class_2960("grimwake_reborn", "origin_orb"));
    }

    @Test
    void blazeRodsGhastTearsAndAnEnderEyeInTheForgeGridGiveAnOriginOrb() {
        // Skips the chooser by writing the origin straight into the character record.
        origin(VillageBlacksmith.ID);
        console.run("/grimwake_forge menu");
        // Nine cells filled, one item per click: four of one item in slots 0, 2, 6 and 8, four of
        // another in 1, 3, 5 and 7, and one of a third in slot 4.
        put(class_1802.field_8894, 0, 2, 6, 8);
        put(class_1802.field_8070, 1, 3, 5, 7);
        put(class_1802.field_8449, 4);
        click("craft");
        // The craft result goes to the forge's stored inventory, not the player's. This counts
        // matching stacks there, so exactly one orb stack is expected.
        assertEquals(1, BlacksmithState.get(p).player(p.method_5667()).inventory.stream().filter(s -> s.method_31574(orb)).count());
    }

    @Test
    void hunterForgeListsTheOrbRecipesAndForgesOne() {
        origin("hunter:hunter");
        // Inventory slots 0 to 2 hold the same amounts the grid recipe uses: four, four and one.
        p.method_31548().method_5447(0, new class_1799(class_1802.field_8894, 4));
        p.method_31548().method_5447(1, new class_1799(class_1802.field_8070, 4));
        p.method_31548().method_5447(2, new class_1799(class_1802.field_8449));
        // With limited crafting off, all three orb recipes are listed for this player.
        assertEquals(3, BlacksmithForgeCrafting.recipes(p, false).size());
        // The journal's data pack keeps the open menu and the clicked button in these scores.
        score("ht.ui", "Steve", 1);
        score("ht.page", "Steve", 0);
        console.run("/hunter forge origin orb");
        // The choose command below reads the #choice score, set here as a click on the listed
        // entry would set it.
        score("ht.tmp", "#choice", HunterForgeCraft.BASE + 8);
        console.run("/grimwake_hunter_forge choose");
        // Only the last line is checked, and the server leaves the item name as its translation
        // key.
        assertEquals("[chat] Forged item.grimwake_reborn.origin_orb.", console.lines.get(console.lines.size() - 1));
        // Unlike the blacksmith grid, the hunter forge puts the orb in the player's own inventory.
        assertEquals(1, p.method_31548().method_18861(orb));
    }

    @Test
    void withLimitedCraftingTheListLeavesOutRecipesNotUnlocked() {
        origin("hunter:hunter");
        // Turned on before the unlock, so only recipes the player has unlocked should be listed.
        console.run("/gamerule doLimitedCrafting true");
        // Unlocks a single recipe, found by id in the server's recipe manager; orElseThrow fails
        // the test if that recipe is not loaded.
        p.method_7254(List.of(console.server.method_3772().method_8130(new class_2960("grimwake_reborn", "origin_orb_blaze")).orElseThrow()));
        score("ht.ui", "Steve", 1);
        score("ht.page", "Steve", 0);
        console.run("/hunter forge origin orb");
        assertEquals(List.of("grimwake_reborn:origin_orb_blaze"),
            BlacksmithForgeCrafting.recipes(p, false).stream().map(r -> r.method_8114().toString()).toList());
        // Opening the page with only one known recipe must not log an error or report that nothing
        // can be crafted.
        assertTrue(console.lines.stream().noneMatch(l -> l.contains("error") || l.contains("Nothing craftable")), console.lines.toString());
        // Reset because the server, and so its gamerules, is shared with the other tests.
        console.run("/gamerule doLimitedCrafting false");
    }

    private void origin(String id) {
        // The record is keyed by the player's UUID. Setting confirmed as well as origin marks the
        // pick as locked in.
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = id;
        c.confirmed = true;
    }

    /** Right clicks each grid slot once with a stack of the item in hand. */
    private void put(class_1792 item, int... slots) {
        // Replaces the hand with exactly slots.length items, so each grid click places one and the
        // hand ends empty.
        p.method_6122(class_1268.field_5808, new class_1799(item, slots.length));
        for (int slot : slots) click("grid:" + slot);
    }

    private void click(String button) {
        // Five ticks before every click keep it outside the menu's click debounce.
        for (int i = 0; i < 5; i++) console.tick();
        // Fires the use-entity event straight at the button's first hitbox entity, with no hit
        // result, as a right click on it would.
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
            WorldMenus.get(p).findButton(button).entities().get(0), null);
    }

    private void score(String objective, String holder, int value) {
        class_2995 board = console.server.method_3845();
        class_266 o = board.method_1170(objective);
        // Creates the objective on first use, so later calls for the same name reuse it.
        if (o == null) o = board.method_1168(objective, class_274.field_1468, class_2561.method_43470(objective), class_274.class_275.field_1472);
        board.method_1180(holder, o).method_1128(value);
    }
}
