package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.startpages.StartPages;
import java.nio.file.Path;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Part 005's commands and tick handlers, as the console starts the mod and a player uses them. */
class Part005StartTest {
    @TempDir Path run;

    @Test
    void commandsAnswerAPlayerOfNoOriginAndRaceTraitsTick() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);

        // Each command prints the mod's own answer; the origin commands refuse a player of no origin.
        String[][] answers = {
            {"/hunter hunt", "[chat] HUNT METER · 0% toward the next stat point"},
            {"/seal list", "[chat] Sinbound seals: 0 / 7 slots used"},
            {"/cravings", "[chat] Only the Gluttony origin has cravings."},
            {"/cravings favorite zombie", "[chat] Only the Gluttony origin has a favorite food."},
            {"/dinnerbell", "[chat] Only the Gluttony origin can ring the Dinner Bell."},
            {"/goblindodge", "[chat] Only a Loot Goblin dodges"},
            {"/betatester status", "[chat] Beta tester: OFF for Steve."},
            {"/lichdk info", "[chat] Lich mode. Unholy 0.0"},
            {"/grimwake_migrate report", "[chat] GRIMWAKE MIGRATION v1 · 1 player(s) known"},
            {"/gift", "[chat] Unknown or incomplete command"},
        };
        for (String[] a : answers) {
            int from = console.lines.size();
            console.run(a[0]);
            assertTrue(console.lines.subList(from, console.lines.size()).stream().anyMatch(l -> l.startsWith(a[1])),
                    a[0] + " -> " + console.lines.subList(from, console.lines.size()));
        }

        // An operator opens the hunter's start page, read from its resource, as a world menu.
        console.run("/grimwake_start open hunter");
        assertEquals("hunter", StartPages.openPageForTests(p));
        console.run("/grimwake_start status");
        assertTrue(console.lines.get(console.lines.size() - 1).endsWith("Open now: hunter"), console.lines.toString());

        // RaceTraits' tick runs: every 20 ticks a skeleton's poison is cleared.
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hoarder:hoarder";
        c.body = "skeleton";
        c.confirmed = true;
        p.method_6092(new class_1293(class_1294.field_5899, 400, 0));
        for (int i = 0; i < 20; i++) console.tick();
        assertFalse(p.method_6059(class_1294.field_5899));
    }
}
