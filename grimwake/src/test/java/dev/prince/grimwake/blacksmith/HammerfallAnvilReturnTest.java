/*
 * Checks that the summoned anvil returns what is left in it. A confirmed village blacksmith on a
 * 13 by 13 floor activates Hammerfall and waits FALL_TICKS for the anvil to land. The player then
 * uses the landed entity to open its screen, puts a sword in the first slot, and closes the
 * screen. The sword must come back to the inventory.
 */
package dev.prince.grimwake.blacksmith;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.prince.grimwake.CharacterStore;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3222;
import net.minecraft.class_8150;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the smith lays in the summoned anvil comes back when its screen closes. */
class HammerfallAnvilReturnTest {
    @TempDir Path run;

    @Test
    void closingTheSummonedAnvilGivesBackItsInput() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 4);
        CharacterStore.Character c = CharacterStore.get(console.server).player(p.method_5667());
        c.origin = VillageBlacksmith.ID;
        c.confirmed = true;
        for (int x = -6; x <= 6; x++) for (int z = -6; z <= 6; z++) p.method_51469().method_8501(new class_2338(x, 63, z), class_2246.field_10340.method_9564());
        p.method_5808(0.5, 64, 0.5, 0, 45);
        // activate's returned text confirms that the fall started.
        assertEquals("Anvil falling.", BlacksmithHammerfall.activate(p));
        // Exactly FALL_TICKS ticks pass, which is how long the anvil needs to land before it can
        // be used.
        for (int i = 0; i < BlacksmithHammerfall.FALL_TICKS; i++) console.tick();

        class_1297 anvil = null;
        // The loop keeps the last class_8150 entity found. If none exists, anvil stays null.
        for (class_1297 e : p.method_51469().method_27909()) if (e instanceof class_8150) anvil = e;
        UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, anvil, null);
        // The sword goes into slot 0 of the screen the use just opened.
        p.field_7512.method_7611(0).method_48931(new class_1799(class_1802.field_8371));
        p.method_7346();
        // Exactly one sword in the inventory means closing the screen gave the input back once.
        assertEquals(1, p.method_31548().method_18861(class_1802.field_8371));
    }
}
