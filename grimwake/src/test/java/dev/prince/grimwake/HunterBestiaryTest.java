package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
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

/** The Bestiary's creature page, as the Hunter opens it by command. */
class HunterBestiaryTest {
    @TempDir Path run;

    @Test
    void zombiePageListsThePlainsWithItsWeightAndGroup() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        // The Hunter pack's load creates its objectives; ht.page is the one the page keeps.
        class_2995 board = console.server.method_3845();
        board.method_1168("ht.page", class_274.field_1468, class_2561.method_43470("ht.page"), class_274.class_275.field_1472);
        // The vanilla execute command stands in as a recorder of what the page draws.
        List<String> drawn = new ArrayList<>();
        console.server.method_3734().method_9235().register(LiteralArgumentBuilder.<class_2168>literal("execute")
                .then(RequiredArgumentBuilder.<class_2168, String>argument("rest", StringArgumentType.greedyString())
                        .executes(ctx -> { drawn.add(StringArgumentType.getString(ctx, "rest")); return 1; })));

        console.run("/hunter bestiary zombie");

        assertTrue(drawn.stream().anyMatch(l -> l.contains("biome.minecraft.plains") && l.contains("Group 4–4 · Weight 95")), drawn.toString());
    }
}
