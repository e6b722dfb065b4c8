package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2621;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The copper workshop's aimed commands: link the chest looked at, label it with a category, or pick one and right-click a chest. */
class CopperLinkTest {
    @TempDir Path run;

    @Test
    void linkAndCategorySetTakeTheChestLookedAt() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = "hunter:hunter";
        c.confirmed = true;
        p.method_5808(0.5, 64, 0.5, 0, 0);
        class_2338 chest = new class_2338(0, 65, 3);

        console.run("/grimwake_copper link metal");
        assertEquals("[chat] Look at a storage chest or barrel within six blocks.", last(console));
        p.method_51469().method_8501(chest, class_2246.field_10034.method_9564());
        console.run("/grimwake_copper home");
        console.run("/grimwake_copper link metal");
        assertEquals("[chat] Storage linked: metal. Its contents were not changed.", last(console));
        console.run("/grimwake_copper category set food");
        assertTrue(last(console).startsWith("[chat] Labelled "), last(console));
        assertEquals("food", BlacksmithState.get(p).player(p.method_5667()).links.get(chest));
        assertEquals("Food Chest", ((class_2621) p.method_51469().method_8321(chest)).method_5797().getString());

        // Pick a category, then right-click a second chest, as the game fires the click.
        class_2338 second = new class_2338(2, 64, 2);
        p.method_51469().method_8501(second, class_2246.field_10034.method_9564());
        console.run("/grimwake_copper category pick wood");
        UseBlockCallback.EVENT.invoker().interact(p, p.method_51469(), class_1268.field_5808,
                new class_3965(class_243.method_24953(second), class_2350.field_11036, second, false));
        assertTrue(last(console).startsWith("[chat] Labelled Wood"), last(console));
        assertEquals("wood", BlacksmithState.get(p).player(p.method_5667()).links.get(second));
    }

    private static String last(Console console) {
        return console.lines.get(console.lines.size() - 1);
    }
}
