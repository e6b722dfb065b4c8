/*
 * Confirms a player as a hunter with a zombie body, then runs the item-use callback twice: bread
 * is refused with an action-bar message, and beef gets a different result. Beef is then eaten by
 * calling UndeadFood.eat directly from a known hunger and saturation, so the gain can be checked
 * exactly.
 */
package dev.prince.grimwake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.prince.grimwake.racefood.UndeadFood;
import java.nio.file.Path;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;
import net.minecraft.server.Console;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Race diets: an undead body refuses food that is not meat and eats meat. */
class RaceDietTest {
    @TempDir Path run;

    @Test
    void zombieRefusesBreadAndEatsBeef() throws Exception {
        Console console = new Console(false, run, line -> {}).start();
        class_3222 p = console.join("Steve", 0);
        assertTrue(Grimwake.select(p, "hunter:hunter", "zombie", false).startsWith("Character confirmed"));

        p.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8229));
        // The refusal comes back as the callback's result, not as an exception, and its message is
        // the last console line.
        assertEquals(class_1269.field_5814, UseItemCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808).method_5467());
        assertEquals("[action bar] Undead bodies eat meat and fish. Golden apples burn.", console.lines.get(console.lines.size() - 1));

        class_1799 beef = new class_1799(class_1802.field_8046);
        p.method_6122(class_1268.field_5808, beef);
        assertEquals(class_1269.field_5811, UseItemCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808).method_5467());
        // Eaten as the player's patched eat hands it on: beef's 3 hunger, its 0.3 saturation raised to the undead's 0.6.
        p.method_7344().method_7580(10);
        // Starting from hunger 10 and saturation 0, beef's 3 hunger gives 13. Saturation is 3 ×
        // 0.6 × 2 = 3.6 under the game's food rule of hunger times modifier times two, and that is
        // below the cap of 13.
        p.method_7344().method_7581(0f);
        UndeadFood.eat(p, p.method_7344(), beef.method_7909(), beef);
        assertEquals(13, p.method_7344().method_7586());
        // The 1e-4 tolerance absorbs float rounding in 3 × 0.6 × 2.
        assertEquals(3.6f, p.method_7344().method_7589(), 1e-4f);
    }
}
