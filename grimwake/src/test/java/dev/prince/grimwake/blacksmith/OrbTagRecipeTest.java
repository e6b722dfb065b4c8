/*
 * Checks that an orb recipe saved through the editor's network channel is used by the blacksmith
 * forge grid, including a tag cell. A fresh server is started in a per-test folder. A save packet
 * is sent as if from the client. The player is made a confirmed Village Blacksmith, and two logs
 * are placed in grid cells 0 and 1 before crafting. The orb is then looked for in the forge's
 * stored inventory.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.CharacterStore;
import dev.prince.grimwake.OrbRecipes;
import dev.prince.grimwake.worldmenu.WorldMenus;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.Wire;
import net.minecraft.class_1268;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An orb recipe saved from the orb recipe editor with a #minecraft:logs cell crafts from oak logs in the forge grid. */
class OrbTagRecipeTest {
    /**
     * An instance field, so this single test gets its own folder and server.
     */
    @TempDir Path run;

    @Test
    void twoLogsOfTheLogsTagForgeAnOrb() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        // The editor's save, as RecipeScreen sends it: one shapeless recipe of two cells of the logs tag.
        class_2540 buf = PacketByteBufs.create();
        // The action name comes first, written with a 16-character limit, then the flag. The
        // server reads them in this order before the recipe list.
        buf.method_10788("save", 16);
        buf.writeBoolean(true);
        // Nine cells make up the grid. Empty strings are blank cells, and a leading # names an
        // item tag rather than one item.
        OrbRecipes.write(buf, List.of(new OrbRecipes.Def("log_orb", false, 1,
                new String[] {"#minecraft:logs", "#minecraft:logs", "", "", "", "", "", "", ""})));
        // Sent before the menu opens, so the saved recipe is in place when the grid is crafted.
        Wire.toServer(p, OrbRecipes.CHANNEL, buf);

        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = VillageBlacksmith.ID;
        c.confirmed = true;
        console.run("/grimwake_forge menu");
        // Two items in hand, one for each grid click below.
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8583, 2));
        click(console, p, "grid:0");
        click(console, p, "grid:1");
        click(console, p, "craft");
        class_1792 orb = class_7923.field_41178.method_10223(new class_2960("grimwake_reborn", "origin_orb"));
        // One orb stack in the forge's stored inventory shows the tag cell matched the logs.
        assertEquals(1, BlacksmithState.get(p).player(p.method_5667()).inventory.stream().filter(s -> s.method_31574(orb)).count());
    }

    private static void click(Console console, class_3222 p, String button) {
        // Five ticks before each click keep it outside the menu's click debounce.
        for (int i = 0; i < 5; i++) console.tick();
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
            WorldMenus.get(p).findButton(button).entities().get(0), null);
    }
}
