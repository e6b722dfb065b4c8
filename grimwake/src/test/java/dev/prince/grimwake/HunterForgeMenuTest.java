package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import dev.prince.grimwake.hunterfix.mixin.ForgeMasteryTextMixin;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_274;
import net.minecraft.class_2995;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The forge hub page as the journal draws it: each card's text, button and picture. */
class HunterForgeMenuTest {
    @TempDir Path run;

    @Test
    void hubCardsCarryTheirPosterOrItemAboveTheLabel() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 2);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        class_2995 board = console.server.method_3845();
        board.method_1180("Steve", board.method_1168("ht.page", class_274.field_1468, class_2561.method_43470("ht.page"),
                class_274.class_275.field_1472)).method_1128(HunterForgeMenu.HUB);
        // The vanilla execute command stands in as a recorder of what the page draws.
        List<String> drawn = new ArrayList<>();
        console.server.method_3734().method_9235().register(LiteralArgumentBuilder.<class_2168>literal("execute")
                .then(RequiredArgumentBuilder.<class_2168, String>argument("rest", StringArgumentType.greedyString())
                        .executes(ctx -> { drawn.add(StringArgumentType.getString(ctx, "rest")); return 1; })));

        console.run("/grimwake_hunter_forge render");

        // Six cards: a poster for WORKBENCH, HOME & SORTING and FORGE MASTERY, an item for the others.
        List<String> art = drawn.stream().filter(l -> l.contains("item_display")).toList();
        assertEquals(6, art.size(), drawn.toString());
        assertEquals(3, art.stream().filter(l -> l.contains("hunter_menu_panel") && l.matches(".*poster:2[589].*")).count(), art.toString());
        // The WORKBENCH poster stands in slot 0's column, under its title.
        String title = drawn.stream().filter(l -> l.contains("WORKBENCH")).findFirst().orElseThrow();
        assertEquals(look(title, 3), look(art.get(0), 3), 1e-4);
        assertTrue(look(art.get(0), 4) < look(title, 4));
        assertEquals(6, drawn.stream().filter(l -> l.contains("Open ▶")).count(), drawn.toString());
    }

    @Test
    void masteryCardMixinNamesTheBuiltLambda() throws Exception {
        MixinTargets.check(ForgeMasteryTextMixin.class, HunterForgeMenu.class);
    }

    /** The offset at the word index over the depth: where the element sits in the player's view. */
    private static double look(String line, int word) {
        String[] w = line.split(" ");
        return Double.parseDouble(w[word].substring(1)) / Double.parseDouble(w[5].substring(1));
    }
}
