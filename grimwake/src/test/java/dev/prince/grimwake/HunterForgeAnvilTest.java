package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The forge bench's anvil, clicked as its data pack does: two worn iron swords make one for two levels. */
class HunterForgeAnvilTest {
    @TempDir Path run;

    @Test
    void twoWornSwordsRepairIntoOneForTwoLevels() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        // Bag slots 0 and 1 hold swords with 200 and 100 damage, and slot 2 holds the stick used
        // for the refused pair.
        p.method_31548().method_5447(0, sword(200));
        p.method_31548().method_5447(1, sword(100));
        p.method_31548().method_5447(2, new class_1799(class_1802.field_8600));
        // The player starts with five levels; after the two-level repair the test expects exactly
        // 3.
        p.field_7520 = 5;
        score(p, "ht.ui", "Steve", 1);
        // The page score is what sends choose and render to the bench rather than another journal
        // page.
        score(p, "ht.page", "Steve", HunterForgeBench.PAGE);
        // The vanilla execute command stands in as a recorder of what the page draws.
        List<String> drawn = new ArrayList<>();
        // Registering execute replaces what the render would run, so the drawn lines are recorded
        // as plain strings and never executed.
        console.server.method_3734().method_9235().register(LiteralArgumentBuilder.<class_2168>literal("execute")
                .then(RequiredArgumentBuilder.<class_2168, String>argument("rest", StringArgumentType.greedyString())
                        .executes(ctx -> { drawn.add(StringArgumentType.getString(ctx, "rest")); return 1; })));

        // The stick on the left and a sword on the right make nothing.
        lay(console, p, 2, 1);
        // With the stick on the left and a sword on the right, apply answers with the refusal line
        // and consumes nothing the later steps need.
        click(console, p, HunterForgeBench.APPLY);
        assertEquals("[chat] These two don't combine.", console.lines.get(console.lines.size() - 1));

        // The 200-damage sword now goes on the left and the 100-damage sword on the right.
        lay(console, p, 0, 1);
        // Render draws the anvil's preview, and the next two assertions read the result item's
        // damage and the level cost from it.
        console.run("/grimwake_hunter_forge render");
        // 200 damage less the right's 150 left and 12% of 250: 20.
        assertTrue(drawn.stream().anyMatch(l -> l.contains("item_display") && l.contains("Damage:20")), drawn.toString());
        assertTrue(drawn.stream().anyMatch(l -> l.contains("2 levels")), drawn.toString());
        click(console, p, HunterForgeBench.APPLY);
        assertTrue(console.lines.get(console.lines.size() - 1).endsWith(" for 2 levels."), console.lines.toString());
        // 5 levels minus the 2-level cost leaves 3.
        assertEquals(3, p.field_7520);
        // The repaired sword stays in bag slot 0, and its damage matches the previewed 20.
        assertEquals(20, p.method_31548().method_5438(0).method_7919());
        // The right-hand sword is used up, so bag slot 1 is empty.
        assertTrue(p.method_31548().method_5438(1).method_7960());
    }

    /**
     * Builds an unworn sword and then sets the damage given.
     */
    private static class_1799 sword(int damage) {
        class_1799 sword = new class_1799(class_1802.field_8371);
        sword.method_7974(damage);
        return sword;
    }

    /** Picks up each bag slot and lays it on the anvil's left and right. */
    private static void lay(Console console, class_3222 p, int left, int right) {
        // Each placement takes two clicks: first the bag slot to pick up, then the anvil side to
        // lay it on.
        click(console, p, HunterForgeBench.BAG + left);
        click(console, p, HunterForgeBench.LEFT);
        click(console, p, HunterForgeBench.BAG + right);
        click(console, p, HunterForgeBench.RIGHT);
    }

    /**
     * Writes the button id where the choose command reads it, then runs choose; the click has no
     * other way to reach the bench.
     */
    private static void click(Console console, class_3222 p, int button) {
        score(p, "ht.tmp", "#choice", button);
        console.run("/grimwake_hunter_forge choose");
    }

    /**
     * Creates the objective if it is missing, so scores can be set before anything else has
     * created it, and then sets the holder's value.
     */
    private static void score(class_3222 p, String objective, String holder, int value) {
        class_2995 board = p.method_5682().method_3845();
        class_266 o = board.method_1170(objective);
        if (o == null) o = board.method_1168(objective, class_274.field_1468, class_2561.method_43470(objective), class_274.class_275.field_1472);
        board.method_1180(holder, o).method_1128(value);
    }
}
