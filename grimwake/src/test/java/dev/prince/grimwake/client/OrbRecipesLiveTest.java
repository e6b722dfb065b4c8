/*
 * Checks that the three origin orb recipes are live in the server's recipe list right after start.
 * It then opens the editor with /grimwake admin orb, deletes a recipe and saves. The live list
 * must drop to the other two, so saving reloads the live recipes.
 */
package dev.prince.grimwake.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The origin orb recipes the mod writes as a data pack are live after the start, and the editor's save changes the live ones. */
class OrbRecipesLiveTest {
    @TempDir Path run;

    @Test
    void orbRecipesAreLiveAfterTheStartAndTheEditorsSaveReloadsThem() throws Exception {
        Console console = new Console(true, run, line -> {}).start();
        console.join("Steve", 4);
        // The ids are sorted, so blaze comes before membrane here, unlike the editor's own order.
        assertEquals(List.of("grimwake_reborn:origin_orb_blaze", "grimwake_reborn:origin_orb_membrane", "grimwake_reborn:origin_orb_shulker"), live(console));

        console.run("/grimwake admin orb");
        RecipeScreen editor = assertInstanceOf(RecipeScreen.class, console.minecraft.field_1755);
        // The assertion below shows that DELETE removed membrane, the first entry in the editor's
        // list order.
        press(editor, "DELETE");
        press(editor, "SAVE");
        assertEquals(List.of("grimwake_reborn:origin_orb_blaze", "grimwake_reborn:origin_orb_shulker"), live(console));
    }

    /**
     * Reads the server's recipes of type class_3956.field_17545, casts each to class_3955 and
     * takes its id. Sorting makes the result independent of the order the server stores them in.
     */
    private static List<String> live(Console console) {
        return console.server.method_3772().method_30027(class_3956.field_17545).stream()
            .map(r -> ((class_3955) r).method_8114().toString()).sorted().toList();
    }

    /**
     * Matches the label exactly and runs no ticks first, unlike the press helpers that pass the
     * server's request gate. The editor's buttons act on the screen without a gated request.
     */
    private static void press(RecipeScreen screen, String label) {
        screen.method_25396().stream().map(w -> (class_339) w).filter(w -> w.method_25369().getString().equals(label))
            .findFirst().map(w -> (class_4185) w).orElseThrow().method_25306();
    }
}
