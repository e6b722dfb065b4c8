package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.client.GrimwakeClient;
import dev.prince.grimwake.client.OriginScreen;
import java.nio.file.Path;
import net.minecraft.class_339;
import net.minecraft.class_3222;
import net.minecraft.class_4185;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The village blacksmith: picked in the chooser, its forge menu. */
class VillageBlacksmithTest {
    @TempDir static Path run;
    static Console console;
    static class_3222 p;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(true, run, line -> {}).start();
        p = console.join("Steve", 4);
        console.run("/grimwake menu");
        OriginScreen screen = assertInstanceOf(OriginScreen.class, console.minecraft.field_1755);
        // The second page of the wheel, then the picks as a player clicks them.
        for (String label : new String[] {"\u203a", "Village Blacksmith", "NEXT", "Human", "NEXT", "Human", "NEXT"}) press(screen, label);
    }

    @Test
    void pickedInTheChooserItsForgeMenuOpens() {
        assertEquals("Character confirmed and locked. Use an Origin Orb to choose again.", GrimwakeClient.snapshot.message());
        assertEquals(VillageBlacksmith.ID, CharacterStore.get(console.server).player(p.method_5667()).origin);
        console.run("/grimwake_forge menu");
        assertFalse(VillageBlacksmithMenu.partsForTests(p).isEmpty());
        assertNotNull(VillageBlacksmithMenu.buttonForTests(p, "anvil-strike"));
    }

    private static void press(OriginScreen screen, String label) {
        for (int i = 0; i < 3; i++) console.tick();
        for (var w : screen.method_25396())
            if (((class_339) w).method_25369().getString().startsWith(label)) { ((class_4185) w).method_25306(); return; }
        throw new AssertionError("no " + label);
    }
}
