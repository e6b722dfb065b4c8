/*
 * Checks that the forge stash survives a server restart. A confirmed village blacksmith opens the
 * forge menu, moves to the nav-1 page, and deposits five of field_8620 held in the main hand.
 * After the server stops, a new server on the same run folder must return that stack from the
 * blacksmith state's first inventory slot. Buttons are clicked by firing the use-entity event on
 * the menu button's first entity.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.Grimwake;
import dev.prince.grimwake.worldmenu.WorldMenus;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The forge stash, stored from the blacksmith's menu, is still there after a restart on the same run folder. */
class ForgeStashSaveTest {
    @TempDir Path run;

    @Test
    void storedStackOutlivesARestart() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        assertTrue(Grimwake.select(p, VillageBlacksmith.ID, "human", false).startsWith("Character confirmed"));
        console.run("/grimwake_forge menu");
        click(console, p, "nav-1");
        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8620, 5));
        click(console, p, "deposit");
        // An empty main hand shows the deposit took the whole stack.
        assertTrue(p.method_6047().method_7960());
        console.stop();

        // A new server on the same run folder; the mod stays initialized in this JVM.
        Console again = new Console(false, run, line -> {});
        // The stash is read from the new server's state by the same player id, so the record must
        // be keyed by that id.
        class_1799 stored = BlacksmithState.get(again.server).player(p.method_5667()).inventory.get(0);
        assertTrue(stored.method_31574(class_1802.field_8620), stored.toString());
        assertEquals(5, stored.method_7947());
    }

    /**
     * Five ticks let the menu spawn or update its entities. The use-entity event is then fired on
     * the named button's first entity, with no hit result.
     */
    private static void click(Console console, class_3222 p, String button) {
        for (int i = 0; i < 5; i++) console.tick();
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808,
            WorldMenus.get(p).findButton(button).entities().get(0), null);
    }
}
