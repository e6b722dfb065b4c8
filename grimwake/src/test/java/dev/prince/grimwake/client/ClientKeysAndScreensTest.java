/*
 * Single-player client jobs driven through one shared client console. The console starts once, and
 * Steve joins with level 4. Each test opens screens with a key or a command, then presses buttons
 * by label. A screen left open by one test can still be open in the next, so a test that needs an
 * empty screen clears it first.
 */
package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.server.Console;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Single-player jobs run from a key or a screen's button. */
class ClientKeysAndScreensTest {
    /**
     * Static because the static start method writes into it. All tests share this one directory.
     */
    @TempDir static Path run;
    static Console console;

    @BeforeAll
    static void start() throws Exception {
        console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
    }

    /**
     * Returns the newest output line. An empty output list makes get throw.
     */
    private static String last() {
        return console.lines.get(console.lines.size() - 1);
    }

    @Test
    void menuKeyOpensTheChooserOnTheNextTick() {
        // Clears any screen another test left, so the null check below tests only the key press.
        console.minecraft.method_1507(null);
        console.run("key key.grimwake_reborn.menu");
        // The key press alone opens nothing; the chooser appears only after the next tick.
        assertNull(console.minecraft.field_1755);
        console.run("tick 1");
        assertInstanceOf(OriginScreen.class, console.minecraft.field_1755);
    }

    @Test
    void recipeEditorSaveKeepsTheThreeOrbRecipes() {
        console.run("/grimwake recipes");
        assertInstanceOf(RecipeScreen.class, console.minecraft.field_1755);
        press("SAVE");
        console.run("/grimwake recipes list");
        assertEquals("[chat] Origin orb recipes:\n- origin_orb_membrane (shaped, 1 orb)\n"
            + "- origin_orb_blaze (shaped, 1 orb)\n- origin_orb_shulker (shaped, 1 orb)", last());
    }

    /** Presses the button whose label starts so, after the ticks that let the server's request gate pass. */
    private static void press(String label) {
        for (int i = 0; i < 3; i++) console.tick();
        // Takes the first widget whose label starts with the given text. If none matches,
        // orElseThrow fails the test. A match that is not a class_4185 fails the cast.
        console.minecraft.field_1755.method_25396().stream().map(w -> (class_339) w)
            .filter(w -> w.method_25369().getString().startsWith(label)).findFirst().map(w -> (class_4185) w).orElseThrow().method_25306();
    }

    @Test
    void werewolfRaceCardOpensTheColourScreenWhoseDyeIsSaved() {
        console.run("/grimwake menu");
        // The clicks go Hunter, then NEXT, then Werewolf, the race card that opens the colour
        // screen.
        press("Hunter");
        press("NEXT");
        press("Werewolf");
        WerewolfColorScreen screen = assertInstanceOf(WerewolfColorScreen.class, console.minecraft.field_1755);
        // The colour screen must have exactly 18 widgets.
        assertEquals(18, screen.method_25396().size());
        press("red");
        // After three ticks the saved dye must read 0xB3312C for this player's UUID.
        console.run("tick 3");
        assertEquals(0xB3312C, WerewolfColorClient.color(console.player.method_5667()));
    }
}
